/*
 * Holds two shared string constants that other code refers to by name.
 */
package eu.midetec.engine;

public class ConstantsApp {
    public final static String SP_FILE = "sp_file";
    public final static String SP_gps_points = "sp_gps_points";
}
