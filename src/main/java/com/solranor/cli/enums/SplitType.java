/*
 * Lists the split column kinds, each paired with a display label.
 */
package com.solranor.cli.enums;

public enum SplitType {
	NUMBER("Number"),
	DATE("Date"),
	DATETIME("DateTime"),
	DATETIME2("DateTime2");

	private final String value;

	SplitType(String value) {
		this.value = value;
	}
}
