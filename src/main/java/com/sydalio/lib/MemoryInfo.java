/*
 * Runs cat on /proc/meminfo and returns the number on the first line containing the key followed
 * by a colon; -1 means no match, no digits or a read error.
 */
package com.sydalio.lib;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class MemoryInfo {
	public static int get(String key) {
		int returnValue = -1;
		try {
			Process process = Runtime.getRuntime().exec("cat /proc/meminfo");
			BufferedReader br = new BufferedReader(new InputStreamReader(process
					.getInputStream()), 1024);
			String line;
			while((line = br.readLine()) != null) {
				if(line.contains(key + ":")) {
					// Keeps only digits, so "MemTotal: 2048 kB" gives 2048.
					line = line.replaceAll("\\D+", "");
					if(!line.equals("")) {
						returnValue = Integer.parseInt(line);
					}
					break;
				}
			}
			br.close();
			process.destroy();
		} catch(IOException e) {
			e.printStackTrace();
		}
		return returnValue;
	}
}
