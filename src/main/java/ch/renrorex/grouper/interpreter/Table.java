package ch.renrorex.grouper.interpreter;

import java.util.Set;

/**
 * A named code table of a PCS, used by "in table".
 */
public class Table {

	public final String name;
	/** The table_type of the PCS JSON */
	public final String type;
	public final Set<String> codes;

	public Table(String name, String type, Set<String> codes) {
		this.name = name;
		this.type = type;
		this.codes = codes;
	}
}
