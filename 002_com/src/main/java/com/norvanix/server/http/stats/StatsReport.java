/*
 * Renders grouped statistics as plain text lines. report() walks statsByGroup, writes a dashed
 * header for each recognised group key, then writes one key=value line per entry and joins array
 * values with semicolons. A static instance backs getIntValue, which asks reportSelected for a
 * single key and parses the number from the matching line. The publish-stream and buffer
 * collectors are empty overrides.
 */
package com.norvanix.server.http.stats;

import com.norvanix.sdk.setting.Settings;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Собирает статистику разных звонков по нескольким компонентам в одном
 * объекте.
 */
public class StatsReport extends StatsCollector {
	/**
	 * Используется для разделения параметров, в случае, если значение параметра
	 * представляет из себя список чего-то
	 */
	private static final String SEPARATOR = ";";

	/**
	 * Экземпляр, используемый в getIntValue
	 */
	private static StatsReport INSTANCE = new StatsReport();

	public StatsReport() {
	}

	@Override
	public String report() {
		StringBuffer sb = new StringBuffer();
		for (Entry<String, Map<String, Object>> statsRecord : statsByGroup.entrySet()) {
			// Keys not listed here get no header, but their entries are still printed below.
			switch(statsRecord.getKey()) {
				case "version_stats":
					sb.append("-----Version info-----").append("\n");
					break;
				case "core_stats":
					sb.append("-----Core Stats-----").append("\n");
					break;
				case "call_stats":
					sb.append("-----Call Stats-----").append("\n");
					break;
				case "sip_stats":
					sb.append("-----Sip Stats-----").append("\n");
					break;
				case "system_stats":
					sb.append("-----System Stats-----").append("\n");
					break;
				case "network_stats":
					sb.append("-----Network Stats (Mbit/s)-----").append("\n");
					break;
				case "native_resources":
					sb.append("-----Native Resources-----").append("\n");
					break;
				case "port_stats":
					sb.append("-----Port Stats-----").append("\n");
					break;
				case "connections_stats":
					sb.append("-----Connection Stats-----").append("\n");
					break;
				case "streams_stats":
					sb.append("-----Stream Stats-----").append("\n");
					break;
				case "recording_stats":
                    sb.append("-----Recording Stats-----").append("\n");
                    break;
				case "gc_stats":
					sb.append("-----Gc info-----").append("\n");
					break;
				case "errors_info":
					sb.append("-----Errors info-----").append("\n");
					break;
				case "degraded_streams_stats":
					sb.append("-----Degraded streams-----").append("\n");
					break;
				case "transcoding_stats":
					sb.append("-----Transcoding info-----").append("\n");
					break;
				case "cdn_stats":
					// The CDN and custom headers appear only when enabled in settings; the entries
					// of these groups are printed either way.
					if (Settings.CDN_ENABLED.getValue()) {
						sb.append("-----CDN info-----").append("\n");
					}
					break;
				case "custom_stats":
					if (!(Strings.isNullOrEmpty(Settings.CUSTOM_STATS_SCRIPT.getValue()))) {
						sb.append("-----Custom info-----").append("\n");
					}
					break;
			}
			for (Entry<String, Object> stats : statsRecord.getValue().entrySet()) {
				Object value = stats.getValue();

				StringBuffer valueBuffer = new StringBuffer();
				// Example: {1, "a", 2} becomes "1;a;2" once the trailing separator is removed, and
				// an empty array becomes an empty string.
				if (value instanceof Object[]) {
					Object[] array = (Object[]) value;
					for (Object o : array) {
						valueBuffer.append(o).append(SEPARATOR);
					}

					if (valueBuffer.length() > 0) {
						valueBuffer.deleteCharAt(valueBuffer.length() - 1);
					}

					value = valueBuffer.toString();
				}

				sb.append(stats.getKey()).append("=").append(value).append("\n");
			}

		}
		return sb.toString();
	}

	@Override
	public String reportSelected(List<String> selected) {
		return super.reportSelected(selected);
	}

	@Override
	protected void collectDecoderBufferPool() {

	}

	@Override
	protected void collectBufferOutput() {

	}

	@Override
	public void collectPublishStreams() {
	}

	/**
	 * Returns 0 when no line starts with stat, or logs the error and returns 0 when parsing fails;
	 * for example, the line "calls=5" under key "calls" gives 5.
	 */
	public static int getIntValue(String stat) {
		int result = 0;
		List<String> statsKeys = new ArrayList<>();
		statsKeys.add(stat);
		String selectedStats = INSTANCE.reportSelected(statsKeys);
		try {
			// Only the first line that starts with stat is parsed, taking the text between the
			// first and second equals signs.
			for (String statRecord : selectedStats.split("\n")) {
				if (statRecord.startsWith(stat)) {
					return Integer.parseInt(statRecord.split("=")[1]);
				}
			}
		} catch (Exception e) {
			LOG.error("Error while get stat " + stat, e);
		}
		return result;
	}

}
