/*
 * Base class for database-writer filters that send captured rows as JSON over HTTP. When the
 * engine is injected through setSymmetricEngine, doInit asks the subclass hooks for the endpoint
 * URL, timeout, table name and client secret; the hooks usually read engine parameters through
 * configure, which appends a description of each value to one shared init message. After that the
 * subclass init runs. postPayload sends a JSON element with subclass-supplied headers and the
 * configured timeout. rowNonExistent counts key matches in the configured table. Both depend on
 * setSymmetricEngine having been called first.
 */
package org.norsator.rws;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.norsator.db.model.Table;
import org.norsator.db.sql.ISqlTransaction;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.SymmetricException;
import org.norsator.symmetric.ext.INodeGroupExtensionPoint;
import org.norsator.symmetric.ext.ISymmetricEngineAware;
import org.norsator.symmetric.io.data.CsvData;
import org.norsator.symmetric.io.data.DataContext;
import org.norsator.symmetric.io.data.writer.IDatabaseWriterFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract public class AbstractRwsRestApiFilter implements IDatabaseWriterFilter, INodeGroupExtensionPoint, ISymmetricEngineAware {

    final static private Logger log = LoggerFactory.getLogger(AbstractRwsRestApiFilter.class);

    /**
     * Null until setSymmetricEngine runs; configure, postPayload's callers and rowNonExistent all
     * dereference it.
     */
    protected ISymmetricEngine engine;

    protected String endpointUrl;

    /**
     * Milliseconds, applied to both the connect and the read timeout of each post.
     */
    protected int connectionTimeout;

    /**
     * Used both to pick which incoming table a subclass handles and as the target of the count
     * query in rowNonExistent.
     */
    protected String tableName;

    protected String clientSecret;

    /**
     * Each hook gets the shared init message so it can append the value it resolved.
     */
    abstract protected String getEndPointUrl(StringBuilder message);

    abstract protected int getConnectionTimeout(StringBuilder message);

    abstract protected String getTableName(StringBuilder message);

    abstract protected String getClientSecret(StringBuilder message);

    /**
     * Each entry becomes one HTTP request header, set in the map's iteration order.
     */
    abstract protected Map<String, String> getRequestProperties(String sourceNodeId, String batchId, String clientSecret);

    abstract protected void init();

    /**
     * The engine must be set before this runs, because the hooks read engine parameters. A checked
     * exception is wrapped in a RuntimeException, while runtime ones such as SymmetricException
     * from configure pass through unchanged. Fields resolved before a failure stay set, and init
     * is skipped.
     */
    private void doInit() {
        try {
            StringBuilder initMessage = new StringBuilder();
            initMessage.append("Initializing ").append(this.getClass().getName());

            log.info("Using engine: " + engine);
            endpointUrl = getEndPointUrl(initMessage);
            connectionTimeout = getConnectionTimeout(initMessage);
            tableName = getTableName(initMessage);
            clientSecret = getClientSecret(initMessage);

            log.info(initMessage.toString());
        } catch (Exception ex) {
            log.error("Exception while setting up " + this.getClass().getName(), ex);
            if (ex instanceof RuntimeException) {
                throw (RuntimeException) ex;
            }
            throw new RuntimeException(ex);
        }

        init();
    }

    /**
     * Configure.
     *
     * @param paramPrefix
     *            the param prefix
     * @param paramName
     *            the param name
     * @param defaultValue
     *            the default value
     * @param message
     *            the message to which a description of the parameter and its value is appended
     * @return the configured value
     */
    protected String configure(String paramPrefix, String paramName, String defaultValue,
            StringBuilder message) {
        return configure(paramPrefix, paramName, defaultValue, false, message);
    }

    /**
     * Configure.
     *
     * @param paramPrefix
     *            the param prefix
     * @param paramName
     *            the param name
     * @param defaultValue
     *            the default value
     * @param sensitive
     *            whether the value is masked in the message
     * @param message
     *            the message to which a description of the parameter and its value is appended
     * @return the configured value
     */
    protected String configure(String paramPrefix, String paramName, String defaultValue,
            boolean sensitive, StringBuilder message) {
        // For example, prefix "rws.RWSTransactionsLoadFilter" and name "endpointUrl" give the key
        // "rws.RWSTransactionsLoadFilter.endpointUrl".
        final String PARAM = paramPrefix + "." + paramName;
        String value = engine.getParameterService().getString(PARAM, defaultValue);
        // Produces a line such as "\n\t connectionTimeout=60000 @parameter:
        // rws.RWSTransactionsLoadFilter.connectionTimeout)", with the value replaced by asterisks
        // when sensitive.
        String localMessage = "\n\t " + paramName;
        if (sensitive) {
            localMessage += "=*****************";
        } else {
            localMessage += "=" + value;
        }
        localMessage += " @parameter: " + PARAM + ")";

        // The default applies when the parameter is absent, so this throws only when the resolved
        // value is empty. In that case the message is left untouched.
        if (StringUtils.isEmpty(value)) {
            throw new SymmetricException("Required parameter is not set: " + PARAM);
        }
        message.append(localMessage);
        return value;
    }

    protected void postPayload(String sourceNodeId, String batchId, int rowCount, JsonElement payload) {
        // For example, node "101" and batch "42" give "101-42", used only in log and error text.
        String nodeBatchId = sourceNodeId + "-" + batchId;
        try {
            log.debug("Connecting to rest service at {}", endpointUrl);
            URL url = new URL(endpointUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Requesting the output stream with the default method switches HttpURLConnection to
            // POST.
            connection.setDoOutput(true);
            Map<String, String> requestProperties = getRequestProperties(sourceNodeId, batchId, clientSecret);
            for (String key : requestProperties.keySet()) {
                connection.setRequestProperty(key, requestProperties.get(key));
            }
            connection.setConnectTimeout(connectionTimeout);
            connection.setReadTimeout(connectionTimeout);

            // Writing the body is what sends the request; payload.toString() is compact JSON.
            IOUtils.write(payload.toString(), connection.getOutputStream());

            // Get the response
            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String response;
            while ((response = in.readLine()) != null) {
                log.debug("Read unexpected response line from service {}", response);
            }
            int code = connection.getResponseCode();
            in.close();

            // Only 200, 201 and 202 count as success; any other status, for example 204, fails the
            // post.
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_ACCEPTED && code != HttpURLConnection.HTTP_CREATED) {
                throw new SymmetricException("Failed to post batch " + nodeBatchId + " to " + endpointUrl + ", response code: " + code + "\n" + prettyPrint(payload));
            }

            // At debug level the whole payload is pretty-printed; otherwise the info log carries
            // the compact JSON cut to 256 characters.
            if (log.isDebugEnabled()) {
                log.debug("Successfully posted batch {} ({} rows) to {}\n{}", nodeBatchId, rowCount, endpointUrl, prettyPrint(payload));
            } else {
                log.info("Successfully posted batch {}  ({} rows) to {} - {}", nodeBatchId, rowCount, endpointUrl, StringUtils.abbreviate(payload.toString(), 256));
            }
        } catch (Exception e) {
            // The SymmetricException from the status check is rethrown as-is, so it is not wrapped
            // twice; other failures are wrapped with the payload attached.
            if (e instanceof SymmetricException) {
                throw (SymmetricException) e;
            }
            throw new SymmetricException("Failed to post batch " + nodeBatchId + " (" + rowCount + " rows) to " + endpointUrl + "\n" + prettyPrint(payload), e);
        }
    }

    protected String prettyPrint(JsonElement json) {
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        return gson.toJson(json);
    }

    /**
     * Builds, for key columns a and b, "select count(*) from <tableName> where a=? and b=?" with
     * the key values as arguments. The key columns come from the incoming table's definition, but
     * the query targets the configured tableName.
     */
    protected boolean rowNonExistent(DataContext context, Table table, CsvData csvRowData) {
        Map<String, String> keys = csvRowData.toKeyColumnValuePairs(table);
        StringBuilder sb = new StringBuilder("select count(*) from ").append(tableName).append(" where ");
        StringBuilder whereClause = new StringBuilder();
        List<Object> args = new ArrayList<Object>();
        for (String key : keys.keySet()) {
            if (whereClause.length() > 0) {
                whereClause.append(" and ");
            }
            // key values are passed as bind parameters
            whereClause.append(key).append("=?");
            args.add(keys.get(key));
        }
        sb.append(whereClause);
        String SQL = sb.toString();
        if (log.isDebugEnabled()) {
            log.debug("Checking if row is non-existent: " + SQL + " " + args);
        }
        int rowCount = 0;
        // When the batch has an open transaction the count runs inside it, so rows already written
        // by that transaction are counted; otherwise the engine's SQL template is used.
        ISqlTransaction transaction = context.findTransaction();

        try {
            if (transaction != null) {
                rowCount = transaction.queryForInt(SQL, args.toArray());
            } else {
                rowCount = engine.getSqlTemplate().queryForInt(SQL, args.toArray());
            }
        } catch (RuntimeException e) {
            log.error("Failed to execute rowNonExistent: " + SQL, e);
            throw e;
        }

        // True only when the count is zero.
        return rowCount < 1;
    }

    /**
     * Injecting the engine triggers the whole configuration sequence; calling it again re-reads
     * every parameter and runs init again.
     */
    public void setSymmetricEngine(ISymmetricEngine engine) {
        this.engine = engine;
        doInit();
    }
}
