/*
 * Builds and installs a log4j2 configuration in code. initLOG always logs to the console and, when
 * asked, also to rolling files in a chosen directory, then sets every logger to DEBUG or INFO. It
 * returns the directory it used, so the caller knows where the files go.
 */
package net.dalledor.application;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.builder.api.AppenderComponentBuilder;
import org.apache.logging.log4j.core.config.builder.api.ComponentBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilderFactory;
import org.apache.logging.log4j.core.config.builder.api.FilterComponentBuilder;
import org.apache.logging.log4j.core.config.builder.api.LayoutComponentBuilder;
import org.apache.logging.log4j.core.config.builder.api.RootLoggerComponentBuilder;
import org.apache.logging.log4j.core.config.builder.impl.BuiltConfiguration;

public class Logs {
    
    /**
     * Each line shows the level padded to five characters, a second-resolution timestamp, the
     * thread, class, method, source file and line, then the message.
     */
    private static final String PATTERN = "%-5p | %d{yyyy-MM-dd HH:mm:ss} | [%t] %C{}.%M (%F:%L) - %m%n";
    
    /**
     * logLevel must be non-null because it is compared on every call; any value other than DEBUG,
     * in any case, means INFO. logsPath is read only when createLogsFiles is true and must then be
     * non-null, with an empty string selecting a relative logs directory.
     */
    public static String initLOG ( String logLevel, boolean createLogsFiles, String logsPath ) {
        // Stays empty when no files are written, which is what the caller gets back in that case.
        String ret = "";
        ConfigurationBuilder< BuiltConfiguration > builder = ConfigurationBuilderFactory.newConfigurationBuilder();
        
        LayoutComponentBuilder standard = builder.newLayout("PatternLayout");
        standard.addAttribute("pattern", PATTERN );
        
        // Console appender
        AppenderComponentBuilder console = builder.newAppender("stdout", "Console");
        console.add(standard);
        builder.add(console);
        
        // Root logger referring to console appender
        RootLoggerComponentBuilder rootLogger = builder.newRootLogger( Level.ALL );
        rootLogger.add(builder.newAppenderRef("stdout"));
        
        if ( createLogsFiles ) {
            String appLogsPath;
            
            if ( logsPath.equals("") ) {
                ret = "logs";
                appLogsPath = ret;
            }
            else {
                ret = logsPath;
                appLogsPath = ret;
            }
            
            //<editor-fold defaultstate="collapsed" desc="FILTERS ">
            FilterComponentBuilder filterERROR = builder.newFilter("ThresholdFilter", Filter.Result.ACCEPT, Filter.Result.DENY).addAttribute("level", Level.ERROR);
            // Each ThresholdFilter accepts events at or above its level and denies the rest: the
            // error file gets ERROR and FATAL, the combined file INFO and above.
            FilterComponentBuilder filterINFO = builder.newFilter("ThresholdFilter", Filter.Result.ACCEPT, Filter.Result.DENY).addAttribute("level", Level.INFO);
            //</editor-fold>
            
            //<editor-fold defaultstate="collapsed" desc="POLICIES ">
            ComponentBuilder triggeringPolicies = builder.newComponent("Policies").addComponent(builder.newComponent("SizeBasedTriggeringPolicy").addAttribute("size", "5M"));
            //</editor-fold>
            
            // Rolling file appender
            AppenderComponentBuilder rollingFileERROR = builder.newAppender("ERROR", "RollingFile" );
            // The same size-based 5 MB policy and the same layout are attached to every file
            // appender; on rollover the file is archived as a numbered gzip in a subfolder, e.g.
            // logs/error/error1.log.gz.
            rollingFileERROR.addAttribute("fileName", appLogsPath + "/error.log");
            rollingFileERROR.addAttribute("filePattern", appLogsPath + "/error/error%i.log.gz");
            rollingFileERROR.add(standard);
            rollingFileERROR.addComponent(triggeringPolicies);
            rollingFileERROR.add(filterERROR);
            builder.add(rollingFileERROR);
            rootLogger.add(builder.newAppenderRef("ERROR"));
            
            // Rolling file appender
            AppenderComponentBuilder rollingFileCOMBINED = builder.newAppender("COMBINED", "RollingFile" );
            rollingFileCOMBINED.addAttribute("fileName", appLogsPath + "/combined.log");
            rollingFileCOMBINED.addAttribute("filePattern", appLogsPath + "/combined/combined%i.log.gz");
            rollingFileCOMBINED.add(standard);
            rollingFileCOMBINED.addComponent(triggeringPolicies);
            rollingFileCOMBINED.add(filterINFO);
            builder.add(rollingFileCOMBINED);
            rootLogger.add(builder.newAppenderRef("COMBINED"));
            
            if ( logLevel.equalsIgnoreCase("DEBUG") ) {
                // The debug file has no filter, so it takes everything the logger level lets
                // through.
                AppenderComponentBuilder rollingFileDEBUG = builder.newAppender("DEBUG", "RollingFile" );
                rollingFileDEBUG.addAttribute("fileName", appLogsPath + "/debug.log");
                rollingFileDEBUG.addAttribute("filePattern", appLogsPath + "/debug/debug%i.log.gz");
                rollingFileDEBUG.add(standard);
                rollingFileDEBUG.addComponent(triggeringPolicies);
                builder.add(rollingFileDEBUG);
                rootLogger.add(builder.newAppenderRef("DEBUG"));
            }
        }
        
        builder.add(rootLogger);
        
        // The root logger is built at ALL, but setAllLevels below then lowers every logger to
        // DEBUG or INFO.
        Configurator.initialize(builder.build());
        
        if ( logLevel.equalsIgnoreCase("DEBUG") ) {
            Configurator.setAllLevels( LogManager.getRootLogger().getName(), Level.DEBUG );
        } else {
            Configurator.setAllLevels( LogManager.getRootLogger().getName(), Level.INFO );
        }
        
        // For example initLOG("debug", true, "") writes logs/error.log, logs/combined.log and
        // logs/debug.log and returns "logs"; initLOG("INFO", false, "x") returns an empty string.
        return ret;
    }
    
}
