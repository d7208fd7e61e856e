/*
 * Sets up a file log for the CLI. On construction it attaches a file appender, named by timestamp,
 * to two CLI classes' loggers and cuts them off from ancestor appenders. Static helpers tag the
 * current thread's log lines with a context id through the MDC, which the pattern prints;
 * clearContext should follow initContext on that thread.
 */
package com.solranor.cli.utils;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.FileAppender;

import com.solranor.cli.JLineClient;
import com.solranor.cli.dbhandlers.DbHandler;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public class LogManager {
	private static final String CONTEXT_KEY = "context";
	FileAppender<ILoggingEvent> fileAppender;

	public LogManager() {
		LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();
		PatternLayoutEncoder ple = new PatternLayoutEncoder();
		// The %X{context} field prints the value set by initContext, and is empty when none is
		// set.
		ple.setPattern("%d{yyyy-MM-dd HH:mm:ss.SSS} [%-5level] [%t] [%X{context}] [%logger{36}] - %msg%n");
		ple.setContext(lc);
		// The encoder must be started before the appender that uses it.
		ple.start();


		this.fileAppender = new FileAppender<>();
		SimpleDateFormat formatter= new SimpleDateFormat("yyyyMMdd'T'HHmmss");
		// The name is relative, so the file is created in the working directory and named from the
		// local time to the second.
		String fileName = formatter.format(new Date()) + ".log";
		fileAppender.setFile(fileName);
		fileAppender.setEncoder(ple);
		fileAppender.setContext(lc);
		fileAppender.start();

		// register all CLI related classes to the logging
		registerClasses();
	}

	private void registerClasses() {
		registerClass(JLineClient.class.getName());
		registerClass(DbHandler.class.getName());
	}

	private void registerClass(String className) {
		Logger logbackLogger = (Logger) LoggerFactory.getLogger(className);
		logbackLogger.addAppender(fileAppender);
		logbackLogger.setLevel(Level.DEBUG);
		// Turning additivity off keeps these loggers' events out of ancestor appenders; DEBUG is
		// set whatever the root level is.
		logbackLogger.setAdditive(false);
	}

	/**
	 * DON'T FORGET TO CALL <code>LogManager.clearContext();</code> after finishing records logging at the thread
	 * @param contextId context unique value which will be identifier in log message for grouping store
	 */
	public static void initContext(String contextId) {
		MDC.put(CONTEXT_KEY, contextId);
	}

	public static void clearContext() {
		// Clears every MDC key of this thread, not only the context key.
		MDC.clear();
	}
}
