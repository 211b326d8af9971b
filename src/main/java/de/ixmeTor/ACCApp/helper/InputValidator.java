package de.ixmeTor.ACCApp.helper;

import android.content.Context;
import android.util.Patterns;

import de.ixmeTor.ACCApp.enums.eLogSeverity;

import java.util.regex.PatternSyntaxException;

import org.apache.http.conn.util.InetAddressUtils;

public class InputValidator {

	private static final String INPUT_VALIDATOR = "Input Validator";
	
	/**
	 * Validate user's input for numbers greater than 0.
	 * @param userInput
	 * @return valid input
	 */
	public static Boolean checkIfNumberGreaterZero(String userInput, Context toastContext) {
		return checkIfNumberGreaterN(userInput, 1, toastContext);
	}
	
	/**
	 * Validate user's input for numbers between a minimum and unlimited. Minimum is part of range!
	 * @param userInput
	 * @param min
	 * @return valid input
	 */
	public static Boolean checkIfNumberGreaterN(String userInput, int min, Context toastContext) {
		// A max of -1 means there is no upper bound.
		return checkIfNumberInRange(userInput, min, -1, toastContext);
	}
	
	/**
	 * Validate user's input on a range defined by a min and max value. Min and max min are part of range!
	 * If one of the values is set to -1 it's won't be considered.
	 * @param userInput
	 * @param min
	 * @param max
	 * @return valid input
	 */
	public static Boolean checkIfNumberInRange(String userInput, int min, int max, Context toastContext) {
		return checkIfNumberInRange(userInput, Long.valueOf(min), Long.valueOf(max), toastContext);
	}
	
	
	/**
	 * Validate user's input on a range defined by a min and max value. Min and max min are part of range!
	 * If one of the values is set to -1 it's won't be considered.
	 * @param userInput
	 * @param min
	 * @param max
	 * @return valid input
	 */
	public static Boolean checkIfNumberInRange(String userInput, long min, long max, Context toastContext) {
		// -1 is the sentinel for "no bound" and also for "not a number", so input "-1" is always
		// invalid. For example, ("-1", -5, 5) returns false.
		boolean validInput = false;
		
		// Parsing is done as int, so "3000000000" is invalid even when the long bounds would allow
		// it.
		int userInputAsInt = InputValidator.checkIfNumber(userInput, toastContext);
		
		if (userInputAsInt != -1) {
			if (min == -1 || (min != -1 && userInputAsInt >= min)) {
				if (max == -1 || (max != -1 && userInputAsInt <= max)) {
					validInput = true;
				}
			}
		}

		// Logged at WARNING on every call, even for valid input.
		InputValidator.log("checkIfNumberInRange", "Valid input: " + String.valueOf(validInput), toastContext);
		return validInput;
	}
	
	/**
	 * If user's input is a number the value is returned as integer.
	 * Otherwise -1 will be returned.
	 * @param userInput
	 * @return
	 */
	public static int checkIfNumber(String userInput, Context toastContext) {
		// parseInt accepts a leading sign but no spaces. null and non-numeric text both yield -1.
		int userInputAsInt = -1;
		try {
			userInputAsInt = Integer.parseInt(userInput);
		}
		catch (NumberFormatException e) {
		}
		InputValidator.log("checkIfNumber", "Valid input: " + String.valueOf(userInputAsInt), toastContext);
		return userInputAsInt;
	}
	

	/**
	 * Checks if user's input is an IPv4 or IPv6 address or a valid URL
	 * @param userInput
	 * @return
	 */
	public static Boolean checkIfValidServerAddress(String userInput, Context toastContext) {
		// Passing any one check is enough. The URL check still runs after a caught exception.
		boolean validInput = false;
		
		try {
			validInput |=  InetAddressUtils.isIPv4Address(userInput);
			validInput |=  InetAddressUtils.isIPv6Address(userInput);
			validInput |=  InetAddressUtils.isIPv6HexCompressedAddress(userInput);
			validInput |=  InetAddressUtils.isIPv6StdAddress(userInput);
		} catch (NullPointerException e) {
			InputValidator.log("checkIfValidServerAddress", "No valid Server Address: " + userInput, e, toastContext);
		}
		catch (PatternSyntaxException e) {
			InputValidator.log("checkIfValidServerAddress", "No valid Server Address: " + userInput, e, toastContext);
		}
		// Host names and URLs pass here rather than through the IP checks.
		validInput |= Patterns.WEB_URL.matcher(userInput).matches();
		InputValidator.log("checkIfValidServerAddress", "Valid input: " + String.valueOf(validInput), toastContext);
		return validInput;
	}
	
	private static void log(String methodName, String message, Throwable e, Context toastContext) {
		ACCLogger logger = ACCLogger.GetInstance(toastContext);
		logger.Log(eLogSeverity.WARNING, InputValidator.INPUT_VALIDATOR, methodName, message, e);
	}
	
	/**
	 * toastContext is only used to obtain the logger, and the entry is always written at WARNING.
	 */
	private static void log(String methodName, String message, Context toastContext) {
		ACCLogger logger = ACCLogger.GetInstance(toastContext);
		logger.Log(eLogSeverity.WARNING, InputValidator.INPUT_VALIDATOR, methodName, message);
	}
}
