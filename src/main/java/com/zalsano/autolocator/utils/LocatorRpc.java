/*
 * Owns one ManagedChannel for the given host and port; getStub makes a new blocking stub on that
 * channel on each call, and all stubs share the channel, so shutdown stops all of them.
 */
package com.zalsano.autolocator.utils;

import com.zalsano.locator.rpc.nano.LocatorRpcGrpc;

import io.grpc.ManagedChannel;
import io.grpc.okhttp.OkHttpChannelBuilder;

/**
 * Plaintext gRPC channel to the locator validation server.
 */
public class LocatorRpc {

	private ManagedChannel channel;

	public LocatorRpc(String host, int port) {
		channel = OkHttpChannelBuilder.forAddress(host, port).usePlaintext().build();
	}

	public LocatorRpcGrpc.LocatorRpcBlockingStub getStub() {
		return LocatorRpcGrpc.newBlockingStub(channel);
	}

	public void shutdown() {
		channel.shutdown();
	}
}
