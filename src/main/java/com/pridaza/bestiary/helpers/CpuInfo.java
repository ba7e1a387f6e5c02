/*
 * Probes the CPU by running /system/bin/cat on kernel files and parsing the text it prints.
 * getMaxCpuFreq reads one sysfs value for cpu0 through readFirstLines. isArmv7OrHigher reads
 * /proc/cpuinfo through readCpuInfo and readStream, then looks up fields with findCpuInfoValue.
 * I/O and number-format failures are swallowed, leaving the fallback of -1 or true.
 */
package com.pridaza.bestiary.helpers;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

public final class CpuInfo {
    /**
     * Returns the parsed output, or -1 when the process cannot start or the text is not an
     * integer. The stream is closed on every path, including before other throwables are rethrown.
     */
    public static int getMaxCpuFreq() {
        int result = -1;
        InputStream stream = null;
        try {
            stream = new ProcessBuilder("/system/bin/cat", "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq").start().getInputStream();
            result = Integer.parseInt(readFirstLines(stream));
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                }
            }
        } catch (IOException e2) {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e3) {
                }
            }
        } catch (NumberFormatException e4) {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e5) {
                }
            }
        } catch (Throwable th) {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e6) {
                }
            }
            throw th;
        }
        return result;
    }

    /**
     * Puts a newline before the first line and after each line, so every line follows a newline,
     * as findCpuInfoValue requires. The count is checked after appending, so at most 201 lines are
     * kept.
     */
    private static final String readStream(InputStream stream) {
        StringBuilder sb = new StringBuilder();
        Scanner sc = new Scanner(stream);
        int lineCount = 0;
        sb.append("\n");
        while (sc.hasNextLine()) {
            sb.append(sc.nextLine());
            sb.append("\n");
            lineCount++;
            if (lineCount > 200) break;
        }
        return sb.toString();
    }

    /**
     * Finds param at the start of a line, then the first ':' after it, and returns the trimmed
     * text after ': ' up to the next newline. For "\nCPU architecture: 7\n" it returns "7". It
     * returns null when content is no longer than param plus 3 characters, when param never starts
     * a line, when no space follows the colon, or when nothing lies before the newline. Any
     * exception also gives null.
     */
    private static String findCpuInfoValue(String content, String param) {
        String result = null;
        int start = 0;
        if (!((content == null) || (param == null) || (content.length() <= param.length() + 3))) {
            try {
                while (true) {
                    start = content.indexOf(param, start);
                    if ((start < 0) || (start == 0) || ((start > 0) && (content.charAt(start - 1) == '\n'))) {
                        break;
                    }
                    start++;
                    if (start > content.length()) {
                        start = -1;
                        break;
                    }
                }
                if (start >= 0) {
                    start = content.indexOf(":", start + param.length());
                    // Testing start <= length - 2 first keeps charAt(start + 1) inside the string.
                    if ((start <= content.length() - 2) && (start != -1) && (content.charAt(start + 1) == ' ')) {
                        start += 2;
                        int end = content.indexOf("\n", start);
                        if ((end != -1) && (end != start)) {
                            result = content.substring(start, end).trim();
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
        return result;
    }


     /**
      * Joins up to 201 lines with no separator, so a one-line file gives the bare number text for
      * Integer.parseInt.
      */
     private static final String readFirstLines(InputStream stream) {
        StringBuilder sb = new StringBuilder();
        Scanner sc = new Scanner(stream);
        int lineCount = 0;
        while (sc.hasNextLine()) {
            sb.append(sc.nextLine());
            lineCount++;
            if (lineCount > 200) break;
        }
        return sb.toString();
    }
    
    /**
     * Stays true unless one of two things holds. Either the leading digits of CPU architecture are
     * below 7, or Processor contains v6l after a space, tab, comma or '('. A value of "8" passes
     * on to the Processor check. "AArch64" has no leading digit, so i stays 0 and the result stays
     * true.
     */
    public static boolean isArmv7OrHigher() {
        boolean result = true;
        String cpuInfo = readCpuInfo();
        if (cpuInfo != null) {
            String cpuArch = findCpuInfoValue(cpuInfo, "CPU architecture");
            if (cpuArch != null) {
                try {
                    int i = 0;
                    while (i < cpuArch.length()) {
                        if (!Character.isDigit(cpuArch.charAt(i))) break;
                        i++;
                    }
                    if (i != 0) {
                        if (Integer.parseInt(cpuArch.substring(0, i)) < 7) {
                            result = false;
                        } else {
                            String processor = findCpuInfoValue(cpuInfo, "Processor");
                            if ((processor != null) && (processor.length() >= 4)) {
                                if ((processor.indexOf(" v6l") >= 0) || (processor.indexOf("\tv6l") >= 0) || (processor.indexOf(",v6l") >= 0)) {
                                    result = false;
                                } else if (processor.indexOf("(v6l") >= 0) {
                                    result = false;
                                }
                            }
                        }
                    }
                } catch (NumberFormatException e) {
                } catch (Exception e2) {
                }
            }
        }
        return result;
    }

    /**
     * Returns /proc/cpuinfo in readStream's format, or null when the process cannot be started or
     * read.
     */
    private static String readCpuInfo() {
        String result = null;
        InputStream stream = null;
        try {
            stream = new ProcessBuilder("/system/bin/cat", "/proc/cpuinfo").start().getInputStream();
            result = readStream(stream);
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                }
            }
        } catch (IOException e2) {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e3) {
                }
            }
        } catch (Throwable th) {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e4) {
                }
            }
            throw th;
        }
        return result;
    }
}
