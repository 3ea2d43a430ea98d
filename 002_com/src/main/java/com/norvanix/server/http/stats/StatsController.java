package com.norvanix.server.http.stats;

import com.norvanix.server.http.ParamProcessor;
import com.norvanix.server.http.errors.HttpException;

import java.util.List;
import java.util.Map;

/**
 * The ?action=stat request: the stats report in the requested format (plain text by default,
 * format=json or format=prometheus), all groups, the groups named by "groups", or the stats named
 * by "params".
 */
public class StatsController implements ParamProcessor {

    @Override
    public String process(Map<String, List<String>> parameters) throws HttpException {
        StatSource source = StatProviderFactory.create(parameters.get("format"));
        // A null source from the factory ends the request with an HttpException naming the
        // requested format.
        if (source == null) {
            throw new HttpException("Unsupported format " + parameters.get("format"));
        }
        List<String> groups = parameters.get(StatKeys.GROUPS_KEY);
        // "groups" takes precedence over "params". An empty groups list counts as absent.
        if (groups != null && !groups.isEmpty()) {
            return source.reportFiltered(groups);
        }
        List<String> selected = parameters.get(StatKeys.PARAMS_KEY);
        // "params" is preferred over "param". If neither is given, null is passed on to
        // reportSelected.
        if (selected == null) {
            selected = parameters.get(StatKeys.PARAM_KEY);
        }
        return source.reportSelected(selected);
    }
}
