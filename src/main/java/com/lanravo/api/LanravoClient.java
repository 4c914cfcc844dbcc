/*
 * Static helpers that fill in a Retrofit RestAdapter.Builder: the game or payment endpoint, the
 * service interfaces created from a built adapter, and the OkHttp client. pinnedClient returns a
 * builder with certificate pinning for the listed host patterns unless a custom environment is
 * set. setClientRetry builds on that builder, adding the retry interceptor, retry on connection
 * failure and 30-second timeouts, and installs the result on the Retrofit builder.
 */
package com.lanravo.api;

import android.content.Context;

import com.jakewharton.retrofit.Ok3Client;
import com.lanravo.util.LanravoPreferences;

import java.util.concurrent.TimeUnit;

import okhttp3.CertificatePinner;
import okhttp3.OkHttpClient;

import retrofit.RestAdapter;

/**
 * Provide interface to construct and instance of the api client
 */
public class LanravoClient {

	private LanravoClient()
	{
		// Throwing here stops even reflective instantiation, so the class can only be used through
		// its static methods.
		throw new RuntimeException("LanravoClient should only be used statically");
	}

	public static void setup(RestAdapter.Builder builder, LanravoPreferences prefs, Context aContext)
	{
		builder.setEndpoint(prefs.getLanravoGameUrl());
	}

	public static void setupTransactions(RestAdapter.Builder builder, LanravoPreferences prefs, Context aContext)
	{
		builder.setEndpoint(prefs.getLanravoPaymentUrl());
	}

	public static LanravoApi getApiInstance(RestAdapter aRestAdapter)
	{
		return aRestAdapter.create(LanravoApi.class);
	}

	public static PaymentApi getPaymentApiInstance(RestAdapter aRestAdapter)
	{
		return aRestAdapter.create(PaymentApi.class);
	}
	public static UserApi getUserApiInstance(RestAdapter aRestAdapter)
	{
		return aRestAdapter.create(UserApi.class);
	}

	public static void setClientRetry(RestAdapter.Builder restBuilder, final ApiCommon apiClient, final LanravoPreferences preferences)
	{
		OkHttpClient.Builder builder = pinnedClient(preferences);

		LanravoRetryInterceptor interceptor = new LanravoRetryInterceptor(apiClient);

		// Added as an OkHttp application interceptor, so it sees each call once, outside OkHttp's
		// own connection retries.
		builder.interceptors().add(interceptor);
		builder.retryOnConnectionFailure(true);

		builder.connectTimeout(30, TimeUnit.SECONDS);
		builder.readTimeout(30, TimeUnit.SECONDS);
		builder.writeTimeout(30, TimeUnit.SECONDS);

		OkHttpClient client = builder.build();
		restBuilder.setClient(new Ok3Client(client));
	}

	/**
	 * A client builder that pins the certificates unless a custom environment is configured. The
	 * OAuth API, which carries passwords and tokens, is built on it too.
	 */
	public static OkHttpClient.Builder pinnedClient(final LanravoPreferences preferences)
	{
		OkHttpClient.Builder builder = new OkHttpClient.Builder();

		// pin certificates unless a custom environment is configured
		if(!preferences.isCustomEnvironment())
		{
			CertificatePinner certificatePinner = new CertificatePinner.Builder()
				.add("*.gameplatform.example", "sha1/8EK6YGX9hI0X0XYgRMgkPedeTDo=")
				.add("*.ts.gameplatform.example", "sha1/8EK6YGX9hI0X0XYgRMgkPedeTDo=")
				.add("*.ts.staging.gameplatform.example", "sha1/8EK6YGX9hI0X0XYgRMgkPedeTDo=")
				.add("*.staging.gameplatform.example", "sha1/8EK6YGX9hI0X0XYgRMgkPedeTDo=")
				.build();
			builder.certificatePinner(certificatePinner);
		}
		return builder;
	}

}
