/*
 * Wraps a single Log4j 2 root logger in a process-wide singleton so that other code can log
 * without holding a logger of its own. init builds a configuration in code with one daily-rolling
 * file appender and keeps the resulting root logger. Before init runs, and again after shutdown
 * clears the field, every log call except the console echo in logInfo does nothing, because each
 * one checks the logger for null. Calls are meant to run in the order init, then any logging, then
 * shutdown.
 */
package com.melrinia.autoclient.support;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.builder.api.AppenderComponentBuilder;
import org.apache.logging.log4j.core.config.builder.api.ComponentBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilderFactory;
import org.apache.logging.log4j.core.config.builder.api.LayoutComponentBuilder;
import org.apache.logging.log4j.core.config.builder.api.RootLoggerComponentBuilder;
import org.apache.logging.log4j.core.config.builder.impl.BuiltConfiguration;

public class AppLogger {

    /**
     * Created eagerly when the class loads, so getInstance never returns null and creating it
     * needs no locking.
     */
    private static AppLogger instance = new AppLogger();

    /**
     * Null before init and after shutdown; each logging method tests it, so logging before
     * configuration is a silent no-op rather than a NullPointerException.
     */
    private Logger logger;

    private AppLogger() {
    }

    public static AppLogger getInstance() {
        return instance;
    }

    /**
     * Инициализирует логгер с указанием файла, в который будет производиться
     * запись и наименованием уровня логирования.
     *
     * @param logFileName имя файла логирования.
     *
     * @param levelName наименование уровня логирования.
     */
    public void init(String logFileName, String levelName) {
        ConfigurationBuilder<BuiltConfiguration> builder = ConfigurationBuilderFactory.newConfigurationBuilder();

        LayoutComponentBuilder layoutBuilder = builder.newLayout("PatternLayout")
                .addAttribute("pattern", "%d{yy-MM-dd HH:mm:ss,SSS} %-5p: %m%n");

        // An interval of 1, combined with the day-granular file pattern below, makes the file roll
        // over once per day.
        ComponentBuilder triggeringPolicy = builder.newComponent("Policies")
                .addComponent(builder.newComponent("TimeBasedTriggeringPolicy")
                        .addAttribute("interval", "1"));

        AppenderComponentBuilder rollingBuilder = builder.newAppender("rolling", "RollingFile")
                .addAttribute("fileName", logFileName)
                .addAttribute("filePattern", logFileName + ".%d{yyyy-MM-dd}")
                .add(layoutBuilder)
                .addComponent(triggeringPolicy);
        builder.add(rollingBuilder);

        // A null or unrecognised level name falls back to INFO instead of failing; for example
        // "DEBUG" gives DEBUG and "verbose" gives INFO.
        RootLoggerComponentBuilder rootLBuilder = builder.newRootLogger(Level.toLevel(levelName, Level.INFO));
        rootLBuilder.add(builder.newAppenderRef("rolling"));
        builder.add(rootLBuilder);

        Configuration configuration = builder.build();
        // The root logger taken from the initialised context is the one the rolling appender was
        // attached to above.
        logger = Configurator.initialize(configuration).getRootLogger();
    }

    /**
     * Закрывает все подключения к файлам логирования
     */
    public void shutdown(){
        // The field is cleared before LogManager.shutdown, so calls made during or after shutdown
        // are skipped by the null checks.
        logger = null;
        LogManager.shutdown();
    }

    public boolean isDebugEnabled() {
        // Returns false when the logger is not initialised, which lets callers skip building
        // costly debug messages.
        return logger != null && logger.isDebugEnabled();
    }

    public void debug(Object message) {
        if (logger != null) logger.debug(message);
    }

    public void error(Object message, Throwable t) {
        if (logger != null) logger.error(message, t);
    }

    public void info(Object message) {
        // info always echoes the message to standard output as well as writing it to the log.
        logInfo(message, true);
    }

    /**
     * Выводит сообщение на консоль (если требуется) и записывает его в лог уровнем
     * <code>INFO</code>.
     *
     * @param msg текст сообщения.
     * @param showOnConsole выводить ли сообщение на консоль.
     */
    public void logInfo(final Object msg, boolean showOnConsole) {
        if (showOnConsole) {
            System.out.println(msg);
        }
        if (logger != null) logger.info(msg); // пишем в лог только при инициализированном логгере
    }

    public void warn(Object msg) {
        if (logger != null) logger.warn(msg);
    }

    public void warnWithThrowable(final Object msg, final Throwable e) {
        if (logger != null) logger.warn(msg, e);
    }
}
