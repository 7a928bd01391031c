/*
 * Stand-in for the larger program's JSON object: a map from keys to values that hands the JSON
 * writing on to Gson.
 */
package com.ibm.team.repository.common.json;

import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Writer;
import java.util.LinkedHashMap;

public class JSONObject extends LinkedHashMap<String, Object> {

	private static final long serialVersionUID = 1L;

	public void serialize(Writer writer) throws IOException {
		serialize(writer, false);
	}

	/**
	 * @param prettyPrint true for an indented reply over several lines
	 */
	public void serialize(Writer writer, boolean prettyPrint) throws IOException {
		GsonBuilder builder = new GsonBuilder().disableHtmlEscaping();
		if (prettyPrint)
			builder.setPrettyPrinting();
		builder.create().toJson(this, writer);
	}
}
