/*
 * Stand-in for the larger program's JSON array; JSONObject writes it through Gson.
 */
package com.ibm.team.repository.common.json;

import java.util.ArrayList;

public class JSONArray extends ArrayList<Object> {

	private static final long serialVersionUID = 1L;
}
