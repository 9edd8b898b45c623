/*
 * Stand-in for the locator validation server (the maker's server behind LocatorRpc), a gRPC
 * server on 127.0.0.1. The real one checks a phone and a locator against the maker's records, a
 * licence check; this stand-in records each request and always refuses it.
 */
package stubs;

import com.zalsano.autolocator.utils.LocatorConstant;
import com.zalsano.locator.nano.Locator;
import com.zalsano.locator.rpc.nano.LocatorRpcGrpc;

import io.grpc.Server;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.StreamObserver;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ValidationServer extends LocatorRpcGrpc.LocatorRpcImplBase {

    /** Neither 0 (valid) nor 3 (ask again): the locator is refused. */
    public static final int REFUSED = 1;

    private final List<Locator.AndroidPatcher> requests = new CopyOnWriteArrayList<>();
    private Server server;

    public ValidationServer start(int port) throws IOException {
        server = NettyServerBuilder.forAddress(new InetSocketAddress("127.0.0.1", port)).addService(this).build().start();
        return this;
    }

    public void stop() {
        server.shutdownNow();
    }

    public List<Locator.AndroidPatcher> getRequests() {
        return requests;
    }

    @Override
    public void validAndroid(Locator.AndroidPatcher request, StreamObserver<Locator.RpcResult> responseObserver) {
        requests.add(request);
        System.out.println("ValidAndroid: locator " + request.locator + " from android id " + request.androidId + ": refused");
        Locator.RpcResult result = new Locator.RpcResult();
        result.code = REFUSED;
        responseObserver.onNext(result);
        responseObserver.onCompleted();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : LocatorConstant.VALID_ADDRESS_PORT;
        ValidationServer stub = new ValidationServer().start(port);
        System.out.println("validation server stand-in on 127.0.0.1:" + port);
        stub.server.awaitTermination();
    }
}
