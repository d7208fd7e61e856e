/*
 * Static factory that picks between the blue and v1 implementations of the command-line parameters
 * and the database handler, so callers only see the CommandLineParameters and DbHandler types.
 */
package com.solranor.cli;

import com.solranor.cli.cliparams.BlueCommandLineParameters;
import com.solranor.cli.cliparams.CommandLineParameters;
import com.solranor.cli.cliparams.V1CommandLineParameters;
import com.solranor.cli.dbhandlers.BlueDbHandler;
import com.solranor.cli.dbhandlers.DbHandler;
import com.solranor.cli.dbhandlers.V1DbHandler;
import com.solranor.cli.utils.PomParser;

public class Factory {

    public static CommandLineParameters getCommandLineParameters() {
        // the build profile decides between the blue and the v1 parameters
        return PomParser.isBlueProfile() ? new BlueCommandLineParameters() : new V1CommandLineParameters();
    }

    /**
     * Both handler kinds receive the three display settings unchanged, and
     * PomParser.isBlueProfile() is asked again on every call rather than cached.
     */
    public static DbHandler getDbHandler(boolean tableView, boolean showResults, String delimiter) {
        return PomParser.isBlueProfile() ? new BlueDbHandler(tableView, showResults, delimiter) : new V1DbHandler(tableView, showResults, delimiter);
    }
}
