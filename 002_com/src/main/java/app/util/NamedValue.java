/*
 * Mutable pair of a string name and an int value, with plain getters and setters.
 */
package app.util;

public class NamedValue
{

	String	name;

	int		value;


	public NamedValue(String name, int value) {
		this.name = name;
		this.value = value;
	}


	public String getName() {
		return name;
	}


	public void setName(String name) {
		this.name = name;
	}


	public int getValue() {
		return value;
	}


	public void setValue(int value) {
		this.value = value;
	}

}
