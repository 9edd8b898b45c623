/*
 * Declares the single unary gRPC method ValidAndroid and both sides that use it. A blocking client
 * stub sends an AndroidPatcher over a Channel and waits for the RpcResult. A server base class
 * registers the method in bindService with a handler that forwards each request to validAndroid.
 * Both sides share METHOD_VALID_ANDROID, whose nano marshallers decode incoming bytes into fresh
 * message instances built by the factories.
 */
package com.zalsano.locator.rpc.nano;

import com.zalsano.locator.nano.Locator;

import io.grpc.BindableService;
import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.MethodDescriptor;
import io.grpc.ServerServiceDefinition;
import io.grpc.protobuf.nano.MessageNanoFactory;
import io.grpc.protobuf.nano.NanoUtils;
import io.grpc.stub.AbstractStub;
import io.grpc.stub.ClientCalls;
import io.grpc.stub.ServerCalls;
import io.grpc.stub.StreamObserver;

/**
 * gRPC service LocatorRpc { rpc ValidAndroid (AndroidPatcher) returns (RpcResult); } on the nano
 * marshallers: the client's blocking stub and the server's base class.
 */
public final class LocatorRpcGrpc {

    /**
     * The full method name is built from this as
     * "com.zalsano.locator.rpc.LocatorRpc/ValidAndroid". It must match what the server registers,
     * or the server answers UNIMPLEMENTED.
     */
    public static final String SERVICE_NAME = "com.zalsano.locator.rpc.LocatorRpc";

    public static final MethodDescriptor<Locator.AndroidPatcher, Locator.RpcResult> METHOD_VALID_ANDROID =
            MethodDescriptor.<Locator.AndroidPatcher, Locator.RpcResult>newBuilder()
                    .setType(MethodDescriptor.MethodType.UNARY)
                    .setFullMethodName(MethodDescriptor.generateFullMethodName(SERVICE_NAME, "ValidAndroid"))
                    .setRequestMarshaller(NanoUtils.marshaller(new MessageNanoFactory<Locator.AndroidPatcher>() {
                        @Override
                        public Locator.AndroidPatcher newInstance() {
                            return new Locator.AndroidPatcher();
                        }
                    }))
                    .setResponseMarshaller(NanoUtils.marshaller(new MessageNanoFactory<Locator.RpcResult>() {
                        @Override
                        public Locator.RpcResult newInstance() {
                            return new Locator.RpcResult();
                        }
                    }))
                    .build();

    /**
     * Not instantiable; only the static members and nested classes are used.
     */
    private LocatorRpcGrpc() {
    }

    public static LocatorRpcBlockingStub newBlockingStub(Channel channel) {
        // Default call options set no deadline, so a call waits until the server answers or the
        // channel fails.
        return new LocatorRpcBlockingStub(channel, CallOptions.DEFAULT);
    }

    public static final class LocatorRpcBlockingStub extends AbstractStub<LocatorRpcBlockingStub> {
        private LocatorRpcBlockingStub(Channel channel, CallOptions callOptions) {
            super(channel, callOptions);
        }

        @Override
        protected LocatorRpcBlockingStub build(Channel channel, CallOptions callOptions) {
            return new LocatorRpcBlockingStub(channel, callOptions);
        }

        public Locator.RpcResult validAndroid(Locator.AndroidPatcher request) {
            // Blocks the calling thread until the reply arrives. A failed call surfaces as a
            // StatusRuntimeException rather than as a returned value.
            return ClientCalls.blockingUnaryCall(getChannel(), METHOD_VALID_ANDROID, getCallOptions(), request);
        }
    }

    public abstract static class LocatorRpcImplBase implements BindableService {
        public void validAndroid(Locator.AndroidPatcher request, StreamObserver<Locator.RpcResult> responseObserver) {
            // Answers UNIMPLEMENTED unless a subclass overrides this method with real handling.
            ServerCalls.asyncUnimplementedUnaryCall(METHOD_VALID_ANDROID, responseObserver);
        }

        @Override
        public final ServerServiceDefinition bindService() {
            return ServerServiceDefinition.builder(SERVICE_NAME)
                    .addMethod(METHOD_VALID_ANDROID, ServerCalls.asyncUnaryCall(
                            new ServerCalls.UnaryMethod<Locator.AndroidPatcher, Locator.RpcResult>() {
                                @Override
                                public void invoke(Locator.AndroidPatcher request, StreamObserver<Locator.RpcResult> responseObserver) {
                                    validAndroid(request, responseObserver);
                                }
                            }))
                    .build();
        }
    }
}
