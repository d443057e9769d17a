package com.veltaZo.ePNMobile.ePNMobileAndroid;

import java.util.Collections;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * NetCipher turns on SNI by calling the Android platform socket's setHostname, which the JVM's TLS
 * sockets lack; on the JVM the server name goes through SSLParameters instead.
 */
@Implements(className = "info.guardianproject.netcipher.client.TlsOnlySocketFactory$DelegateSSLSocket")
public class ShadowDelegateSSLSocket {
	@RealObject
	private Object realSocket;

	@Implementation
	protected Object setHostname(String host) {
		SSLSocket delegate = ReflectionHelpers.getField(realSocket, "delegate");
		SSLParameters parameters = delegate.getSSLParameters();
		parameters.setServerNames(Collections.singletonList(new SNIHostName(host)));
		delegate.setSSLParameters(parameters);
		return realSocket;
	}
}
