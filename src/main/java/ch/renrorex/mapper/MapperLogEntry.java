/*
 * Holds one immutable record of the mapper's log: a level naming the kind of finding, an optional
 * message, and the service code, tariff code, session number, side and date it concerns; toString
 * puts all of these on one line.
 */
package ch.renrorex.mapper;

import ch.renrorex.Side;

import java.time.LocalDate;

/**
 * One finding of the mapper or of a TARDOC rule about a LKAAT service or the TARDOC tarpo made
 * from it.
 */
public class MapperLogEntry {

	public enum MapperLogEntryLevel {
		INFO,
		NEGATIVE_NUMBER,
		LKAAT_VALIDATION_NOT_FOUND,
		LKAAT_VALIDATION_TRIGGER,
		LKAAT_VALIDATION_DUPLICATE,
		TARDOC_VALIDATION_DELETE,
		TARDOC_VALIDATION_UPDATE,
		MISSING_MASTER
	}

	public final MapperLogEntryLevel level;
	public final String message;
	public final String lkaatCode;
	public final String tardocCode;
	public final Integer sessionNumber;
	public final Side side;
	public final LocalDate date;

	public MapperLogEntry(MapperLogEntryLevel level, String message, String lkaatCode, String tardocCode,
			Integer sessionNumber, Side side, LocalDate date) {
		this.level = level;
		this.message = message;
		this.lkaatCode = lkaatCode;
		this.tardocCode = tardocCode;
		this.sessionNumber = sessionNumber;
		this.side = side;
		this.date = date;
	}

	@Override
	public String toString() {
		// A null message is left out together with its colon; any other null field prints as null.
		return level + (message == null ? "" : ": " + message) + " [LKAAT " + lkaatCode + ", TARDOC " + tardocCode
				+ ", session " + sessionNumber + ", side " + side + ", date " + date + "]";
	}
}
