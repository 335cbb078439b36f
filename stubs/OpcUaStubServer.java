/*
 * Stand-in for a real OPC UA server, which this project can't have: a small server on Eclipse
 * Milo's sdk-server 0.2.5 that serves the variables the program's jobs read. It listens on
 * localhost only, offers security policies None and Basic256Sha256 (sign and encrypt) with a
 * self-signed certificate made at start, accepts any client certificate, anonymous users and the
 * user "user" with the password "password".
 */

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import com.google.common.collect.ImmutableList;
import org.eclipse.milo.opcua.sdk.server.OpcUaServer;
import org.eclipse.milo.opcua.sdk.server.api.config.OpcUaServerConfig;
import org.eclipse.milo.opcua.sdk.server.identity.UsernameIdentityValidator;
import org.eclipse.milo.opcua.sdk.server.nodes.UaVariableNode;
import org.eclipse.milo.opcua.stack.core.application.DefaultCertificateManager;
import org.eclipse.milo.opcua.stack.core.application.InsecureCertificateValidator;
import org.eclipse.milo.opcua.stack.core.security.SecurityPolicy;
import org.eclipse.milo.opcua.stack.core.types.builtin.ByteString;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.DateTime;
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.QualifiedName;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger;
import org.eclipse.milo.opcua.stack.core.util.SelfSignedCertificateBuilder;

import static org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned.ubyte;
import static org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned.uint;
import static org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned.ulong;
import static org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned.ushort;

/**
 * Builds a Milo server in the constructor and puts every variable node into its node map before
 * startup, and the constructor blocks until startup completes, so an instance returned is already
 * serving; main then parks its thread for good. Each value is fixed when the node is made, unlike
 * live process data, except Counter, which a single-thread scheduler raises by one each second
 * after a one-second delay, and stop shuts that scheduler down before the server. The add helper
 * uses the text of the node id's identifier as both the browse and the display name.
 */
public class OpcUaStubServer {
    public static final String APPLICATION_URI = "urn:localhost:opcua:stub-server";

    private final OpcUaServer server;
    private final ScheduledExecutorService ticker = Executors.newSingleThreadScheduledExecutor();

    /**
     * Usage: OpcUaStubServer [port], 4840 by default.
     */
    public static void main(String[] args) throws Exception {
        new OpcUaStubServer(args.length > 0 ? Integer.parseInt(args[0]) : 4840);
        System.err.println("stand-in OPC UA server is running; Ctrl+C stops it");
        Thread.currentThread().join();
    }

    public OpcUaStubServer(int port) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keyPair = generator.generateKeyPair();
        X509Certificate certificate = new SelfSignedCertificateBuilder(keyPair)
                .setCommonName("OpcUaStubServer")
                .setApplicationUri(APPLICATION_URI)
                .addDnsName("localhost")
                .build();
        OpcUaServerConfig config = OpcUaServerConfig.builder()
                .setApplicationUri(APPLICATION_URI)
                .setProductUri(APPLICATION_URI)
                .setApplicationName(LocalizedText.english("OpcUaStubServer"))
                .setBindAddresses(Collections.singletonList("localhost"))
                .setEndpointAddresses(Collections.singletonList("localhost"))
                .setBindPort(port)
                .setSecurityPolicies(EnumSet.of(SecurityPolicy.None, SecurityPolicy.Basic256Sha256))
                .setCertificateManager(new DefaultCertificateManager(keyPair, certificate))
                .setCertificateValidator(new InsecureCertificateValidator())
                .setUserTokenPolicies(ImmutableList.of(
                        OpcUaServerConfig.USER_TOKEN_POLICY_ANONYMOUS,
                        OpcUaServerConfig.USER_TOKEN_POLICY_USERNAME))
                .setIdentityValidator(new UsernameIdentityValidator(true,
                        challenge -> "user".equals(challenge.getUsername())
                                && "password".equals(challenge.getPassword())))
                .build();
        server = new OpcUaServer(config);

        // one scalar of each built-in type, numeric ids 1 to 15 (the type ids)
        add(new NodeId(1, 1), true);
        add(new NodeId(1, 2), (byte) -5);
        add(new NodeId(1, 3), ubyte(255));
        add(new NodeId(1, 4), (short) -300);
        add(new NodeId(1, 5), ushort(65535));
        add(new NodeId(1, 6), -70000);
        add(new NodeId(1, 7), uint(4294967295L));
        add(new NodeId(1, 8), -5000000000L);
        add(new NodeId(1, 9), ulong(new BigInteger("18446744073709551615")));
        add(new NodeId(1, 10), 21.5f);
        add(new NodeId(1, 11), 3.25);
        add(new NodeId(1, 12), "hello");
        add(new NodeId(1, 13), new DateTime(new Date(1500000000000L)));
        add(new NodeId(1, 14), UUID.fromString("6f1d2c3b-4a59-4e8d-9b7a-0c1d2e3f4a5b"));
        add(new NodeId(1, 15), new ByteString(new byte[]{0x0a, (byte) 0xff, 0x00}));
        // arrays, string ids
        add(new NodeId(1, "Array.Int32"), new Integer[]{1, 2, 3});
        add(new NodeId(1, "Array.UInt32"), new UInteger[]{uint(0), uint(4294967295L)});
        add(new NodeId(1, "Array.String"), new String[]{"a", "b"});
        // uuid and opaque ids
        add(new NodeId(1, UUID.fromString("0a0b0c0d-1111-2222-3333-444455556666")), 42);
        add(new NodeId(1, new ByteString("Opaque1".getBytes())), 7.5);
        // a value that changes every second
        AtomicInteger counter = new AtomicInteger();
        UaVariableNode counterNode = add(new NodeId(1, "Counter"), 0);
        ticker.scheduleAtFixedRate(() -> counterNode.setValue(
                new DataValue(new Variant(counter.incrementAndGet()))), 1, 1, TimeUnit.SECONDS);

        server.startup().get();
    }

    private UaVariableNode add(NodeId nodeId, Object value) {
        String name = nodeId.getIdentifier().toString();
        UaVariableNode node = new UaVariableNode(server.getNodeMap(), nodeId,
                new QualifiedName(1, name), LocalizedText.english(name));
        node.setValue(new DataValue(new Variant(value)));
        server.getNodeMap().put(nodeId, node);
        return node;
    }

    public void stop() throws Exception {
        ticker.shutdownNow();
        server.shutdown().get();
    }
}
