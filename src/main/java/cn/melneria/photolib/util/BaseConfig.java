/*
 * Holds mutable static mail settings: a mail server host and a comma-separated list of monitor
 * recipient addresses.
 */
package cn.melneria.photolib.util;

public class BaseConfig {

	public static String MAIL_SERVER = "192.168.238.144";
	public static String MONITOR_MAIL_RECEIVE = "monitor1@mail.example,monitor2@mail.example,monitor3@mail.example,monitor4@mail.example";
}
