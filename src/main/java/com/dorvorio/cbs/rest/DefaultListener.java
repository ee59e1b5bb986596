package com.dorvorio.cbs.rest;

import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/")
@CrossOrigin
public class DefaultListener {

	private static final Logger log = LogManager.getLogger(DefaultListener.class);
	private static final String LOCAL_SERVICE_VERSION = "1.5.0";
	/**
	 * Cached host name shared by all requests. An empty value means it is not resolved yet.
	 */
	private static String LOCAL_HOSTNAME = "";

	@RequestMapping(value = { "/**" }, method = { RequestMethod.GET, RequestMethod.POST })
	public ResponseEntity<String> defaultPath(final HttpServletRequest request) {
		log.info("Unmapped request handling! [" + request.getRequestURI() + "]");
		// Unknown paths get 400 Bad Request, not 404.
		return new ResponseEntity<>("No such path for Local Service", HttpStatus.BAD_REQUEST);
	}

	@RequestMapping(value = { "/rest/cbs2_printer/print/status" }, method = RequestMethod.GET)
	public ResponseEntity<String> status() {

		log.debug("MainApp ping");

		// If resolution fails, the cache stays empty, the reply is "1.5.0||", and the next call
		// tries again.
		if (StringUtils.isEmpty(LOCAL_HOSTNAME)) {
			try {
				LOCAL_HOSTNAME = InetAddress.getLocalHost().getHostName();
			}
			catch (final UnknownHostException uhe) {
				log.error("Unable to get hostname", uhe);
			}
		}

		// For a host named host1, the body is "1.5.0||host1".
		return ResponseEntity.ok(LOCAL_SERVICE_VERSION + "||" + LOCAL_HOSTNAME);
	}

}
