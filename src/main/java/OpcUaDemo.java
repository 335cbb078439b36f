/*
 * Reads a JSON configuration file that names an OPC UA server, its security settings, its channel
 * limits and a list of nodes. It connects with Eclipse Milo and then either polls those nodes at a
 * fixed interval or subscribes to them. Each batch of values is converted to JSON-friendly lists
 * and printed on stdout as one JSON object keyed by output field name. All configuration and the
 * live client sit in static fields that readFile fills, so readFile must run before createClient,
 * readData or subscribeForData. A file watchdog thread rereads the file when it changes: the next
 * poll picks up the change, or subscribe mode reconnects and re-subscribes at once.
 */
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;

import org.apache.log4j.helpers.FileWatchdog;
import org.eclipse.milo.opcua.sdk.client.OpcUaClient;
import org.eclipse.milo.opcua.sdk.client.api.config.OpcUaClientConfig;
import org.eclipse.milo.opcua.sdk.client.api.config.OpcUaClientConfigBuilder;
import org.eclipse.milo.opcua.sdk.client.api.identity.AnonymousProvider;
import org.eclipse.milo.opcua.sdk.client.api.identity.UsernameProvider;
import org.eclipse.milo.opcua.sdk.client.api.subscriptions.UaMonitoredItem;
import org.eclipse.milo.opcua.sdk.client.api.subscriptions.UaSubscription;
import org.eclipse.milo.opcua.stack.client.UaTcpStackClient;
import org.eclipse.milo.opcua.stack.core.AttributeId;
import org.eclipse.milo.opcua.stack.core.StatusCodes;
import org.eclipse.milo.opcua.stack.core.channel.ChannelConfig;
import org.eclipse.milo.opcua.stack.core.security.SecurityPolicy;
import org.eclipse.milo.opcua.stack.core.types.builtin.ByteString;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.DateTime;
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.QualifiedName;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UByte;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.ULong;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UShort;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned;
import org.eclipse.milo.opcua.stack.core.types.enumerated.MonitoringMode;
import org.eclipse.milo.opcua.stack.core.types.enumerated.TimestampsToReturn;
import org.eclipse.milo.opcua.stack.core.types.structured.EndpointDescription;
import org.eclipse.milo.opcua.stack.core.types.structured.MonitoredItemCreateRequest;
import org.eclipse.milo.opcua.stack.core.types.structured.MonitoringParameters;
import org.eclipse.milo.opcua.stack.core.types.structured.ReadValueId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OpcUaDemo {
    /**
     * Set on the watchdog thread whenever the configuration file changes, and cleared by
     * pollForData after it has reread the file.
     */
    private static boolean refreshConf = false;
    /**
     * Used only through find(), so it tells whether a text holds at least one character outside
     * letters, digits and underscore.
     */
    public static final Pattern pattern = Pattern.compile("\\W+?", Pattern.CASE_INSENSITIVE);

    private static final Logger LOG = LoggerFactory.getLogger(OpcUaDemo.class);

    private static final String SOURCE_TIME_FIELD_NAME = "sourceTime";

    private static final String SOURCE_PICO_SECONDS_FIELD_NAME = "sourcePicoSeconds";

    private static final String SERVER_TIME_FIELD_NAME = "serverTime";

    private static final String SERVER_PICO_SECONDS_FIELD_NAME = "serverPicoSeconds";

    private static final String STATUS_CODE_FIELD_NAME = "statusCode";

    private static final String STATUS_CODE_STR_FIELD_NAME = "statusCodeStr";

    private static final String VALUE_FIELD_NAME = "value";

    /**
     * Source of monitored-item client handles, starting at 1. It is never reset, so handles stay
     * distinct across re-subscriptions within one process.
     */
    private static final AtomicLong clientHandles = new AtomicLong(1L);

    private static SecurityPolicy securityPolicy;
    private static String policy;
    /**
     * Default location, replaced by the first command-line argument in main.
     */
    private static String path = "src/main/resources/opcua.txt";
    /**
     * Reassigned by createClient, by the watchdog reload and by reConnect; every caller reads the
     * current client through this field.
     */
    private static OpcUaClient opcUaClient;
    private static String opcUaUrl;
    private static String appName;
    private static String appURI;
    private static String storeType;
    private static String keystoreFilePath;
    private static String password;
    private static String alias;
    /**
     * Lower-cased by readFile; main accepts only "subscribe" or "polling".
     */
    private static String processingMode;
    /**
     * Pause in milliseconds between polls; readFile sets it only in polling mode.
     */
    private static int pollingInterval;
    private static int sessionTimeOut;
    private static int requestTimeOut;
    /**
     * Used by reConnect as the timeout, in milliseconds, for both the disconnect and the connect
     * of each attempt.
     */
    private static int reConnectTime;
    private static boolean useCredenials;
    private static String credenialsUserName;
    private static String credenialsPassWord;
    /**
     * Rebuilt on every readData call, so each printed line holds only the values from that call.
     */
    private static Map<String, Object> valueMap;
    private static List<NodeId> nodeIdList;
    private static Map<String, String> fieldMap;
    /**
     * After readFile it stays index-aligned with nodeIdList, which polling mode relies on to pair
     * each read value with its entry.
     */
    private static JSONArray nodeIdsArray;
    private static JSONObject channel;
    private static JSONObject security;

    private static boolean flag = false;
    private static int maxConnectAttempts = 5;
    private static int connectAttempts = 0;

    private static Map<String, String> nodeIdMap;

    private static int count = 0;

    private static long lengths = 0L;

    /**
     * When true, pollForData stops scheduling further polls and stops waiting for a node list.
     */
    private volatile boolean destroyed = false;

    /**
     * collect mode : subscribe,polling
     */
    public static void main(String[] args) {
        OpcUaDemo opcUaDemo = new OpcUaDemo();
        if (args.length == 0) {
            LOG.error("profile was not found");
            System.exit(1);
        }
        // The only argument is the path of the JSON configuration file.
        path = args[0];
        try {
            // Must run before the watchdog and connectServer, because both read the static fields
            // that readFile fills.
            opcUaDemo.readFile();
        } catch (IOException e) {
            System.err.print("Opc UA read file error :" + e);
            LOG.error("IO Error:", e);
            System.exit(1);
        }
        // The watchdog's first change callback fires here, before any client exists, so it only
        // sets refreshConf; in polling mode this makes the first poll reread the file once more.
        startMonitorConfig(opcUaDemo);
        if (!processingMode.equals("subscribe") && !processingMode.equals("polling")) {
            LOG.error("processingMode Parameter error");
            System.exit(1);
        }
        // Blocks until a session is up, or exits the process after the allowed attempts.
        opcUaDemo.connectServer();
        // Each mode returns once its work has been started: polling continues from read-completion
        // callbacks and subscription values arrive on Milo callback threads.
        switch (processingMode) {
            case "polling":
                opcUaDemo.pollForData();
                break;
            case "subscribe":
                opcUaDemo.subscribeForData();
                break;
            default:
                break;
        }
        // Keeps main from returning while polling, subscription and watchdog work runs on other
        // threads.
        while(true){
            sleep(1000);
        }
    }

    public void connectServer() {
        while (true) {
            // connectAttempts is never reset, so the process exits after `maxConnectAttempts` failed
            // attempts in total (5 by default), with a 1 s pause after each failure.
            if (connectAttempts >= maxConnectAttempts) {
                System.exit(1);
            }
            try {
                connectAttempts++;
                // createClient also stores the new client in the static field; connect().get()
                // blocks until the session is established, and any exception from either call
                // counts as one failed attempt.
                opcUaClient = createClient();
                opcUaClient.connect().get();
                break;
            } catch (Exception e) {
                System.err.print("Opc UA connect server error :" + e);
                LOG.error("Opc UA connect server error : ", e);
                sleep(1000);
            }
        }

    }

    private static void startMonitorConfig(OpcUaDemo opcUaDemo) {
        // FileWatchdog compares the file's modification time on its own thread and calls
        // doOnChange whenever it changes.
        FileWatchdog fileWatchdog = new FileWatchdog(path) {
            @Override
            protected void doOnChange() {
                // This runs on the watchdog thread. In polling mode it only raises the flag, and
                // the next poll reloads the file. Subscribe mode instead reconnects and
                // re-subscribes right here, once a client exists: the first call comes from the
                // constructor, before connectServer.
                refreshConf = true;
                try {
                    if (processingMode.equals("subscribe") && opcUaClient != null) {
                        // Order matters: the old session is closed first, then the file is reread
                        // so createClient sees the new endpoint, security and node list, and only
                        // then does the new client connect and subscribe.
                        opcUaClient.disconnect().get();
                        opcUaDemo.readFile();
                        opcUaClient = opcUaDemo.createClient();
                        opcUaClient.connect().get();
                        opcUaDemo.subscribeForData();
                    }
                } catch (Exception e) {
                    System.err.print("Opc UA reload error :" + e);
                    LOG.error("Opc UA reload error :", e);
                }
            }
        };
        // The file is checked once a second.
        fileWatchdog.setDelay(1000);
        fileWatchdog.start();
    }


    /**
     * When it applies, the text is wrapped in single quotes with quotes and backslashes escaped,
     * so "a b" becomes "'a b'".
     */
    public static String singleQuoteEscape(String text) {
        // Null text or text made only of word characters is returned unchanged.
        return text != null && pattern.matcher(text).find()
                ? escapeQuotesAndBackSlash(text, true)
                : text;
    }

    /**
     * The fieldMap key of an identifier: wrapped in single quotes only when it holds a non-word
     * character, then stripped of every single quote. For example, "Tag.1" becomes "'Tag.1'" and
     * then "Tag.1" again.
     */
    private static String fieldKey(String identifier) {
        // Escaping backslashes survive the quote removal: "it's" becomes "'it\'s'" and then
        // "it\s". readFile and onSubscriptionValue both derive keys this way, so their keys match.
        return singleQuoteEscape(identifier).replaceAll("'", "");
    }

    public static String escapeQuotesAndBackSlash(String text, boolean isSingleQuoteEscape) {
        // Both quote kinds and backslashes are escaped whichever quote wraps the result; only the
        // wrapping character depends on the flag.
        final String quoteChar = isSingleQuoteEscape ? "'" : "\"";
        // Twice the input length leaves room for every character to gain one escaping backslash.
        final StringBuilder sb = new StringBuilder(text.length() * 2).append(quoteChar);

        for (char c : text.toCharArray()) {
            if (c == '\\') {
                sb.append("\\\\");
            } else if (c == '"') {
                sb.append("\\\"");
            } else if (c == '\'') {
                sb.append("\\'");
            } else {
                sb.append(c);
            }
        }
        return sb.append(quoteChar).toString();
    }

    /**
     * Converts each DataValue into a list according to its OPC UA built-in type, collects the
     * lists under their output field names, and prints the collection as one JSON line.
     */
    public static void readData(List<DataValue> dataValues, String subscribeFieldName) {
        valueMap = new HashMap<>();
        // A one-element array, so the lambda can advance the position in nodeIdsArray.
        final int[] idx = {0};
        dataValues.forEach(dataValue -> {
            Object value = dataValue.getValue().getValue();
            String nodeId;
            String fieldName;
            if (processingMode.equals("subscribe")) {
                // In subscribe mode the caller passes one value together with its fieldMap key,
                // and the field name comes from that map.
                nodeId = subscribeFieldName;
                fieldName = fieldMap.get(subscribeFieldName);
            } else {
                // In polling mode the i-th value is paired with the i-th nodeIds entry; readFile
                // drops entries with an unknown identifierType from both lists.
                JSONObject jsonObject = (JSONObject) nodeIdsArray.get(idx[0]++);
                nodeId = jsonObject.getString("identifier");
                fieldName = jsonObject.get("field").toString();
            }
            // The data type is a NodeId whose numeric identifier selects the conversion below; the
            // cast expects a numeric identifier.
            Optional<NodeId> nodeIdOptional = dataValue.getValue().getDataType();
            // OPC UA built-in type id, String when the data type is unknown
            int typeId = 12;
            if (nodeIdOptional.isPresent()) {
                UInteger identifier = (UInteger) nodeIdOptional.get().getIdentifier();
                typeId = identifier.intValue();
            }
            boolean isArray = false;
            Object[] arrValue = null;
            // Only values whose class is an array take the list-copy path; the cast to Object[]
            // expects reference elements.
            if (value != null && value.getClass().isArray()) {
                isArray = true;
                arrValue = (Object[]) value;
            }
            // Each branch turns a scalar into a one-element list and an array into a list, so
            // every field prints as a JSON array. For example, a UInt16 scalar 7 becomes [7]. A
            // null scalar stays null and is dropped further down.
            switch (typeId) {
                case 1: // Boolean
                    if (isArray) {
                        List<Object> booleanList = new ArrayList<>();
                        for (Object anArrValue : arrValue) {
                            booleanList.add(anArrValue);
                        }
                        value = booleanList;
                    } else {
                        if (value != null) {
                            value = Arrays.asList((Boolean) value);
                        }
                    }
                    break;

                case 2: // SByte
                    if (isArray) {
                        List<Object> sbyteList = new ArrayList<>();
                        for (Object object : arrValue) {
                            sbyteList.add(object);
                        }
                        value = sbyteList;
                    } else {
                        if (value != null) {
                            value = Arrays.asList((Byte) value);
                        }
                    }
                    break;

                // Unsigned bytes become plain ints, so UByte 255 prints as 255 and not as a
                // wrapper object.
                case 3: // Byte
                    if (isArray) {
                        List<Object> byteList = new ArrayList<>();
                        for (Object object : arrValue) {
                            if (object != null) {
                                UByte uByte = (UByte) object;
                                object = uByte.intValue();
                            }
                            byteList.add(object);
                        }
                        value = byteList;
                    } else {
                        if (value != null) {
                            UByte uByte = (UByte) value;
                            value = Arrays.asList(uByte.intValue());
                        }
                    }
                    break;

                case 4: // Int16
                    if (isArray) {
                        List<Object> intergerList = new ArrayList<>();
                        for (Object object : arrValue) {
                            intergerList.add(object);
                        }
                        value = intergerList;
                    } else {
                        if (value != null) {
                            value = Arrays.asList((Short) value);
                        }
                    }
                    break;

                case 5: // UInt16
                    if (isArray) {
                        List<Object> intergerList = new ArrayList<>();
                        for (Object object : arrValue) {
                            if (object != null) {
                                UShort uShort = (UShort) object;
                                object = uShort.intValue();
                            }
                            intergerList.add(object);
                        }
                        value = intergerList;
                    } else {
                        if (value != null) {
                            UShort uShort = (UShort) value;
                            value = Arrays.asList(uShort.intValue());
                        }
                    }
                    break;

                case 6: // Int32
                    if (isArray) {
                        List<Object> intergerList = new ArrayList<>();
                        for (Object object : arrValue) {
                            intergerList.add(object);
                        }
                        value = intergerList;
                    } else {
                        if (value != null) {
                            value = Arrays.asList((Integer) value);
                        }
                    }
                    break;

                // Widened to long because UInt32 values up to 4294967295 do not fit in an int.
                case 7: // UInt32
                    if (isArray) {
                        List<Object> list = new ArrayList<>();
                        for (Object object : arrValue) {
                            if (object != null) {
                                UInteger uInteger = (UInteger) object;
                                object = uInteger.longValue();
                            }
                            list.add(object);
                        }
                        value = list;
                    } else {
                        if (value != null) {
                            UInteger uInteger = (UInteger) value;
                            value = Arrays.asList(uInteger.longValue());
                        }
                    }
                    break;

                case 8: // Int64
                    if (isArray) {
                        List<Object> list = new ArrayList<>();
                        for (Object object : arrValue) {
                            list.add(object);
                        }
                        value = list;
                    } else {
                        if (value != null) {
                            value = Arrays.asList((Long) value);
                        }
                    }
                    break;

                // Converted to BigInteger because UInt64 values can exceed Long.MAX_VALUE.
                case 9: // UInt64
                    if (isArray) {
                        List<Object> list = new ArrayList<>();
                        for (Object object : arrValue) {
                            if (object != null) {
                                ULong uLong = (ULong) object;
                                object = uLong.toBigInteger();
                            }
                            list.add(object);
                        }
                        value = list;
                    } else {
                        if (value != null) {
                            ULong uLong = (ULong) value;
                            value = Arrays.asList(uLong.toBigInteger());
                        }
                    }
                    break;

                case 10: // Float
                    if (isArray) {
                        List<Object> list = new ArrayList<>();
                        for (Object object : arrValue) {
                            list.add(object);
                        }
                        value = list;
                    } else {
                        if (value != null) {
                            value = Arrays.asList((Float) value);
                        }
                    }
                    break;

                case 11: // Double
                    if (isArray) {
                        List<Object> list = new ArrayList<>();
                        for (Object object : arrValue) {
                            list.add(object);
                        }
                        value = list;
                    } else {
                        if (value != null) {
                            value = Arrays.asList((Double) value);
                        }
                    }
                    break;

                case 12: // String
                    if (isArray) {
                        List<Object> list = new ArrayList<>();
                        for (Object object : arrValue) {
                            list.add(object);
                        }
                        value = list;
                    } else {
                        if (value != null) {
                            value = Arrays.asList(value.toString());
                        }
                    }
                    break;

                case 13: // DateTime
                    if (isArray) {
                        List<Object> list = new ArrayList<>();
                        for (Object object : arrValue) {
                            if (object != null) {
                                DateTime dateTime = (DateTime) object;
                                object = dateTime.getJavaDate();
                            }
                            list.add(object);
                        }
                        value = list;
                    } else {
                        if (value != null) {
                            DateTime dateTime = (DateTime) value;
                            value = Arrays.asList(dateTime.getJavaDate());
                        }
                    }
                    break;

                case 14: // Guid
                    if (isArray) {
                        List<Object> list = new ArrayList<>();
                        for (Object object : arrValue) {
                            if (object != null) {
                                object = object.toString();
                            }
                            list.add(object);
                        }
                        value = list;
                    } else {
                        if (value != null) {
                            value = Arrays.asList(value.toString());
                        }
                    }
                    break;

                // Byte strings become lowercase hex, for example bytes 0x0A,0xFF become "0aff".
                // Null elements and elements without bytes are left out, so the list can be
                // shorter than the array. A scalar without bytes keeps the ByteString object
                // itself.
                case 15: // ByteString
                    if (isArray) {
                        List<Object> list = new ArrayList<>();
                        for (Object object : arrValue) {
                            if (object != null) {
                                ByteString byteString = (ByteString) object;
                                byte[] bytes = byteString.bytes();
                                if (bytes != null) {
                                    String hex = bytesToHex(bytes);
                                    list.add(hex);
                                }
                            }
                        }
                        value = list;
                    } else {
                        if (value != null) {
                            ByteString byteString = (ByteString) value;
                            byte[] bytes = byteString.bytes();
                            if (bytes != null) {
                                String hex = bytesToHex(bytes);
                                value = Arrays.asList(hex);
                            }
                        }
                    }
                    break;

                // Any other type id, including structures and enumerations, is rendered through
                // toString; null array elements stay null.
                default:
                    if (isArray) {
                        List<Object> list = new ArrayList<>();
                        for (Object object : arrValue) {
                            list.add(object != null ? object.toString() : null);
                        }
                        value = list;
                    } else {
                        if (value != null) {
                            value = Arrays.asList(value.toString());
                        }
                    }
                    break;
            }
            // The status only adds an error line naming the node; the value is still stored. Codes
            // that lookup cannot name are not reported.
            if (dataValue.getStatusCode() != null) {
                Optional<String[]> stringOptional = StatusCodes.lookup(dataValue.getStatusCode().getValue());
                stringOptional.ifPresent(nameAndDesc -> {
                    if (!nameAndDesc[0].equals("Good")) {
                        System.err.print("Opc UA readData error ,error nodeId :" + nodeId);
                        LOG.error("Opc UA readData error ,error nodeId :" + nodeId);
                    }
                });
            }
            // Null values are omitted, so a field missing from the output line means the node
            // returned no value.
            if (value != null) {
                valueMap.put(fieldName, value);
            }
        });
        // Nothing is printed when every value was null.
        if (valueMap != null && valueMap.size() != 0) {
            String string = JSONObject.toJSONString(valueMap);
            System.out.println(string);
        }
    }

    public static String bytesToHex(byte[] bytes) {
        StringBuffer sb = new StringBuffer();
        try {
            for (int i = 0; i < bytes.length; i++) {
                // Masking with 0xFF reads the byte as unsigned, so -1 gives "ff" rather than
                // "ffffffff".
                String hex = Integer.toHexString(bytes[i] & 0xFF);
                // Single-digit results get a leading zero: 0x0A gives "a", which is written as
                // "0a".
                if (hex.length() < 2) {
                    sb.append(0);
                }
                sb.append(hex);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    public static void sleep(int i) {
        try {
            // An interrupt ends the sleep early and is swallowed; the throw leaves the thread's
            // interrupt status cleared.
            Thread.sleep(i);
        } catch (InterruptedException ignored) {
        }
    }

    public void readFile() throws IOException {
        // Fresh collections on every call, so a reload replaces the node list and field map
        // instead of adding to them.
        nodeIdList = new ArrayList<>();
        fieldMap = new HashMap<>();
        nodeIdMap = new HashMap<>();
        String encoding = "UTF-8";
        File file = new File(path);
        byte[] fileContent = new byte[(int) file.length()];
        FileInputStream in = new FileInputStream(file);
        in.read(fileContent);
        in.close();
        try {
            String string = new String(fileContent, encoding);
            // Expected shape: a top-level object with "config", "nodeIds", "channelConfig" and
            // "security", plus "credenials" when useCredenials is true.
            JSONObject parse = (JSONObject) JSON.parse(string);
            JSONObject config = (JSONObject) parse.get("config");
            // opcUa connecting urls.
            opcUaUrl = config.get("resourceurl").toString();
            // application name cannot be duplicated.
            appName = "opcua-" + UUID.randomUUID().toString().replaceAll("-", "");
            // application url.
            appURI = config.get("applicationUrl").toString();

            // Lower-cased, so "Polling" or "SUBSCRIBE" in the file are accepted.
            processingMode = config.get("processingMode").toString().toLowerCase();
            // polling related parameters
            if (processingMode.equals("polling")) {
                // In subscribe mode the interval keeps whatever value it already had.
                pollingInterval = config.getIntValue("pollingInterval");
            }
            sessionTimeOut = config.getIntValue("sessionTimeOut");

            requestTimeOut = config.getIntValue("requestTimeOut");

            reConnectTime = config.getIntValue("reConnectTime");

            useCredenials = config.getBoolean("useCredenials");

            if (useCredenials) {
                JSONObject credenials = (JSONObject) parse.get("credenials");
                credenialsUserName = credenials.getString("userName");
                credenialsPassWord = credenials.getString("passWord");
            }

            nodeIdsArray = (JSONArray) parse.get("nodeIds");

            channel = (JSONObject) parse.get("channelConfig");

            // Each entry needs identifierType, namespaceIndex, identifier and field;
            // identifierType is matched case-insensitively.
            for (int i = 0; i < nodeIdsArray.size(); i++) {
                JSONObject node = (JSONObject) nodeIdsArray.get(i);
                switch (node.get("identifierType").toString().toLowerCase()) {
                    case "numeric":
                        nodeIdList.add(new NodeId(node.getIntValue("namespaceIndex"), Integer.parseInt(node.get("identifier").toString())));
                        break;
                    case "string":
                        nodeIdList.add(new NodeId(node.getIntValue("namespaceIndex"), node.get("identifier").toString()));
                        break;
                    case "uuid":
                        nodeIdList.add(new NodeId(node.getIntValue("namespaceIndex"), UUID.fromString(node.get("identifier").toString())));
                        break;
                    case "opaque":
                        // The identifier text is turned into bytes with the platform default
                        // charset; onSubscriptionValue decodes them with the same default, so the
                        // text round-trips.
                        nodeIdList.add(new NodeId(node.getIntValue("namespaceIndex"), new ByteString(node.get("identifier").toString().getBytes())));
                        break;
                    default:
                        // Removing the entry and stepping back keeps nodeIdsArray aligned with
                        // nodeIdList. With entries [numeric, bogus, string], the bogus entry is
                        // removed at i = 1, i drops to 0 and then returns to 1, which now holds
                        // the string entry.
                        nodeIdsArray.remove(i--);
                        break;
                }
                // Subscribe mode finds output field names through this map, keyed by fieldKey of
                // the identifier text.
                fieldMap.put(fieldKey(node.get("identifier").toString()), node.get("field").toString());
            }
            security = (JSONObject) parse.get("security");
            policy = security.get("securityPolicy").toString();
            // Matched exactly and case-sensitively; any other name leaves securityPolicy as it was
            // after an earlier load.
            switch (policy) {
                case "None":
                    securityPolicy = SecurityPolicy.None;
                    break;
                case "Basic128Rsa15":
                    securityPolicy = SecurityPolicy.Basic128Rsa15;
                    break;
                case "Basic256":
                    securityPolicy = SecurityPolicy.Basic256;
                    break;
                case "Basic256Sha256":
                    securityPolicy = SecurityPolicy.Basic256Sha256;
                    break;
                default:
                    break;
            }

            // Keystore settings are read only for a secured policy, because only createClient's
            // certificate step uses them.
            if (!securityPolicy.equals(SecurityPolicy.None)) {
                keystoreFilePath = security.get("keystoreFilePath").toString();
                alias = security.get("alias").toString();
                password = security.get("password").toString();
                storeType = security.get("storeType").toString();
            }
        } catch (UnsupportedEncodingException e) {
            System.err.print("Opc UA the OS does not support " + encoding);
            LOG.error("Opc UA the OS does not support " + encoding);
        }
    }

    /**
     * polling mode
     */
    public void pollForData() {
        if (destroyed) {
            return;
        }
        // The watchdog has flagged a change: the file is reread before this read, so the new node
        // list takes effect at once.
        if (refreshConf) {
            try {
                nodeIdList.clear();
                readFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            refreshConf = false;
        }
        // One asynchronous read covers all nodes. A maxAge of 0.0 asks the server for current
        // values, with both source and server timestamps.
        if(nodeIdList.size() != 0){
            try{
                opcUaClient.readValues(0.0, TimestampsToReturn.Both, nodeIdList).thenAccept(values -> {
                    try {
                        // The field name argument is empty because polling mode pairs each value
                        // with its nodeIdsArray entry by position.
                        readData(values, "");
                    } catch (Exception e1) {
                        System.err.print("Opc UA failed to process data error :" + e1);
                        LOG.error("Opc UA failed to process data error :", e1);
                    }
                    // The next poll is chained from this completion callback after sleeping
                    // pollingInterval milliseconds, so reads never overlap; an interrupt ends the
                    // chain.
                    if (threadSleep(pollingInterval)) {
                        pollForData();
                    }
                }).exceptionally(ex -> {
                    System.err.print("Opc UA polling data error :" + ex);
                    LOG.error("Opc UA polling data error :", ex);
                    flag = false;
                    reConnect();
                    LOG.info("Successfully reconnect and begin reading data");
                    if (threadSleep(pollingInterval)) {
                        pollForData();
                    }
                    return null;
                });
            }catch(Exception e){
                LOG.error("Opc UA readValues error :", e);
                pollForData();
            }
        }else{
            // With no usable nodes, the file is reread once a second until it names at least one
            // node with a known identifier type.
            while (nodeIdList.size() == 0 && !destroyed) {
                try{
                    Thread.sleep(1000);
                    readFile();
                } catch (Exception e) {
                    LOG.error("Opc UA readValues error :", e);
                }
            }
            pollForData();
        }
    }

    public boolean threadSleep(long milliseconds) {
        // Returns false when the thread was interrupted before or during the sleep. Both paths
        // clear the interrupt status, so the caller learns of the interrupt only through the
        // return value.
        boolean interrupted = Thread.interrupted();
        if (!interrupted) {
            try {
                Thread.sleep(milliseconds);
            } catch (InterruptedException ie) {
                interrupted = true;
                Thread.interrupted();
            }
        }
        return !interrupted;
    }

    /**
     * subscribe mode
     */
    public void subscribeForData() {
        try {
            // The publishing interval is 1000 ms; get() waits until the server has created the
            // subscription.
            UaSubscription subscription = opcUaClient.getSubscriptionManager().createSubscription(1000.0).get();
            List<MonitoredItemCreateRequest> monitoredItemCreateRequests = new ArrayList<>();
            // One request per NodeId, each reading the Value attribute and carrying its own client
            // handle.
            nodeIdList.forEach(nodeId -> {
                ReadValueId readValueId = new ReadValueId(
                        nodeId,
                        AttributeId.Value.uid(),
                        null,
                        QualifiedName.NULL_VALUE
                );
                UInteger clientHandle = Unsigned.uint(clientHandles.getAndIncrement());
                // Sampling every 1000 ms with no filter, a queue of 10 notifications, and
                // discardOldest set to true, so a full queue drops its oldest entry.
                MonitoringParameters parameters = new MonitoringParameters(
                        clientHandle,
                        1000.0,
                        null,
                        Unsigned.uint(10),
                        true
                );

                MonitoredItemCreateRequest request = new MonitoredItemCreateRequest(
                        readValueId, MonitoringMode.Reporting, parameters);
                monitoredItemCreateRequests.add(request);
            });

            // The consumer is attached as each item is created, so every later notification
            // reaches onSubscriptionValue together with its item.
            BiConsumer<UaMonitoredItem, Integer> onItemCreated =
                    (item, id) -> item.setValueConsumer(this::onSubscriptionValue);

            List<UaMonitoredItem> items = subscription.createMonitoredItems(
                    TimestampsToReturn.Both,
                    monitoredItemCreateRequests,
                    onItemCreated
            ).get();

            // A failed item is only reported; the items that were created keep delivering values.
            for (UaMonitoredItem item : items) {
                if (item.getStatusCode().isGood()) {
                    LOG.debug("item created for nodeId={}", item.getReadValueId().getNodeId());
                } else {
                    System.err.printf(
                            "Opc UA failed to create Monitoring item for nodeId=%s (status=%s)",
                            item.getReadValueId().getNodeId(), item.getStatusCode());
                    LOG.error(
                            "Opc UA failed to create Monitoring item for nodeId={} (status={})",
                            item.getReadValueId().getNodeId(), item.getStatusCode());
                }
            }
        } catch (Exception e) {
            // Any failure here, such as the subscription request failing, is only logged; no retry
            // follows.
            LOG.error("", e);
        }
    }

    public void onSubscriptionValue(UaMonitoredItem item, DataValue value) {
        LOG.debug("subscription value received: item={},value={}", item.getReadValueId().getNodeId(), value.getValue());
        try {
            // An opaque identifier is looked up by the text that readFile made its bytes from.
            Object identifier = item.getReadValueId().getNodeId().getIdentifier();
            // The key is built the same way readFile stored it. A numeric identifier 5 gives "5",
            // and an opaque identifier is decoded back to the text its bytes came from.
            String fieldName = fieldKey(identifier instanceof ByteString
                    ? new String(((ByteString) identifier).bytes()) : identifier.toString());
            // Wrapped as a one-element list because readData expects a list.
            readData(ImmutableList.of(value), fieldName);

        } catch (Exception e) {
            System.err.print("Opc UA failed to process data error :" + e);
            LOG.error("Opc UA failed to process data error :", e);
        }
    }

    public OpcUaClient createClient() throws Exception {
        // Asks the server at opcUaUrl for its endpoints, blocking until they arrive.
        EndpointDescription[] endpoints = UaTcpStackClient.getEndpoints(opcUaUrl).get();
        // Takes the first endpoint whose security policy URI matches the configured policy, and
        // throws when none matches.
        EndpointDescription endpoint = Arrays.stream(endpoints)
                .filter(e -> e.getSecurityPolicyUri().equals(securityPolicy.getSecurityPolicyUri()))
                .findFirst().orElseThrow(() -> new RuntimeException("未找到对应endpoint"));

        // The channel limits are passed by position from the channelConfig block; a missing key
        // gives 0 through getIntValue.
        ChannelConfig channelConfig = new ChannelConfig(
                channel.getIntValue("maxChunkSize"),
                channel.getIntValue("maxChunkCount"),
                channel.getIntValue("maxMessageSize"),
                channel.getIntValue("maxArrayLength"),
                channel.getIntValue("maxStringLength")
        );

        OpcUaClientConfigBuilder clientConfigBuilder = OpcUaClientConfig
                .builder()
                .setApplicationName(LocalizedText.english(appName))
                .setApplicationUri(appURI)
                .setChannelConfig(channelConfig);

        if (!securityPolicy.equals(SecurityPolicy.None)) {
            KeyStore keyStore = getKeystor();
            if (keyStore == null) {
                throw new RuntimeException("未找到证书");
            }
            // The certificate and the private key are both looked up under the same alias, and the
            // key is recovered with the keystore password.
            Certificate certificate = keyStore.getCertificate(alias);
            if (certificate == null) {
                throw new RuntimeException("证书名错误");
            }
            Key key = keyStore.getKey(alias, password.toCharArray());
            // If the alias holds no private key, the client is built without a certificate or key
            // pair.
            if (key instanceof PrivateKey) {
                X509Certificate x509Certificate = (X509Certificate) certificate;
                PublicKey publicKey = x509Certificate.getPublicKey();
                KeyPair keyPair = new KeyPair(publicKey, (PrivateKey) key);
                clientConfigBuilder.setCertificate(x509Certificate).setKeyPair(keyPair);
            }
        }
        OpcUaClientConfig opcUaClientConfig;
        // The two branches differ only in the identity: a username and password, or anonymous.
        if (useCredenials) {
            opcUaClientConfig = clientConfigBuilder
                    .setEndpoint(endpoint)
                    .setSessionTimeout(Unsigned.uint(sessionTimeOut))
                    .setRequestTimeout(Unsigned.uint(requestTimeOut))
                    .setIdentityProvider(new UsernameProvider(credenialsUserName, credenialsPassWord))
                    .build();
        } else {
            opcUaClientConfig = clientConfigBuilder
                    .setEndpoint(endpoint)
                    .setSessionTimeout(Unsigned.uint(sessionTimeOut))
                    .setRequestTimeout(Unsigned.uint(requestTimeOut))
                    .setIdentityProvider(new AnonymousProvider())
                    .build();
        }
        // Stored in the static field as well as returned, so callers that use the return value and
        // those that read the field see the same client.
        opcUaClient = new OpcUaClient(opcUaClientConfig);
        return opcUaClient;
    }

    public KeyStore getKeystor() {
        try {
            // Loads a keystore of the configured type from keystoreFilePath, using the same
            // password for the store and its keys.
            KeyStore keyStore = KeyStore.getInstance(storeType);
            try (InputStream in = Files.newInputStream(Paths.get(keystoreFilePath))) {
                keyStore.load(in, password.toCharArray());
            }
            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("SunX509");
            // init fails with UnrecoverableKeyException when the password cannot recover the keys,
            // so that case also ends in the null return.
            keyManagerFactory.init(keyStore, password.toCharArray());
            return keyStore;
        } catch (KeyStoreException | CertificateException | NoSuchAlgorithmException | IOException | UnrecoverableKeyException e) {
            System.err.print("Opc UA get keystor error :" + e);
            LOG.error("Opc UA get keystor error :", e);
            // createClient turns a null keystore into an exception, which the calling connect loop
            // then handles.
            return null;
        }
    }

    /**
     * reconnect
     */
    public void reConnect() {
        // Retries with no pause between attempts; each attempt is bounded by reConnectTime
        // milliseconds for the disconnect and again for the connect.
        while (true) {
            try {
                try {
                    // A failed disconnect is ignored, since the old session may already be gone,
                    // and the attempt goes on to build a new client.
                    opcUaClient.disconnect().get(reConnectTime, TimeUnit.MILLISECONDS);
                } catch (Exception e) {
                    // ignored
                }
                opcUaClient = createClient();
                opcUaClient.connect().get(reConnectTime, TimeUnit.MILLISECONDS);
                break;

            } catch (Exception e) {
                System.err.print("Opc UA failed to connect error :" + e);
                LOG.error("Opc UA failed to connect error :", e);
            }
        }

    }

}
