/*
 * Declares an empty public class in the client package, with no members or behavior.
 */
package cn.melneria.piclib.client;

public class T {
}
