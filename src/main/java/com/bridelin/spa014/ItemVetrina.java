package com.bridelin.spa014;

/**
 * One row of the news list: id, title, description, image url and the "speciale" flag.
 */
public class ItemVetrina {

	private String id;
	private String titolo;
	private String descr;
	private String url;
	private String speciale;

	public ItemVetrina(String id, String titolo, String descr, String url, String speciale) {
		this.id = id;
		this.titolo = titolo;
		this.descr = descr;
		this.url = url;
		this.speciale = speciale;
	}

	public String getId() {
		return id;
	}

	public String getTitolo() {
		return titolo;
	}

	public String getDescr() {
		return descr;
	}

	public String getUrl() {
		return url;
	}

	public String getSpeciale() {
		return speciale;
	}
}
