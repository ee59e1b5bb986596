/*
 * Starts a Spring Boot server with JDBC data source auto-configuration turned off and entity
 * scanning over the whole package tree. Before that, it registers a JASPIC auth config factory if
 * none is set. If startup throws, it prints a framed error banner from displayErrorMessage to
 * standard output and ends the process with status 1.
 */
package com.dorvorio.cbs;

import java.util.Date;

import javax.security.auth.message.config.AuthConfigFactory;

import org.apache.catalina.authenticator.jaspic.AuthConfigFactoryImpl;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;

@SpringBootApplication(exclude = DataSourceAutoConfiguration.class)
@EntityScan(basePackages = "com.dorvorio.cbs.**")
public class PrinterApplication {

	public static void main(final String[] args) {
		// Initialize the Java Authentication SPI
		if (AuthConfigFactory.getFactory() == null) {
			AuthConfigFactory.setFactory(new AuthConfigFactoryImpl());
		}

		try {
			SpringApplication.run(PrinterApplication.class, args);
		}
		catch (final Throwable throwable) {
			System.out.println("Able to catchException ex :");
			System.out.println(displayErrorMessage(throwable.getMessage(), throwable));
			// A non-zero exit code tells any supervising process that startup failed.
			System.exit(1);
		}
	}

	/**
	 * Creates the string message display
	 * 
	 * @param strMSG the message to show
	 * @param ex the error that occurred
	 * @return the formatted message
	 */
	public static String displayErrorMessage(final String strMSG, final Throwable ex) {
		final StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("**********************************************************\n");

		// The timestamp is the current Date in its default toString format.
		stringBuilder.append("* Error starting the CBS1 Terminal Print server: ").append(new Date().toString()).append("\n");
		stringBuilder.append("*\n");
		// A null message is appended as the text "null"; ex itself must be non-null, or the next
		// line throws.
		stringBuilder.append("* ").append(strMSG).append(" \n");
		stringBuilder.append("* Error: ").append(ex.getLocalizedMessage()).append("\n");
		stringBuilder.append("**********************************************************");

		return stringBuilder.toString();
	}

}
