/*
 * Letter groups of a standard phone keypad, one array per key from abc to wxyz, in alphabetical
 * order.
 */
package unnamed;

public final class KeypadLetters {
	public static final char[] keysAbc = { 'a', 'b', 'c' };
	public static final char[] keysDef = { 'd', 'e', 'f' };
	public static final char[] keysGhi = { 'g', 'h', 'i' };
	public static final char[] keysJkl = { 'j', 'k', 'l' };
	public static final char[] keysMno = { 'm', 'n', 'o' };
	public static final char[] keysPqrs = { 'p', 'q', 'r', 's' };
	public static final char[] keysTuv = { 't', 'u', 'v' };
	public static final char[] keysWxyz = { 'w', 'x', 'y', 'z' };
}
