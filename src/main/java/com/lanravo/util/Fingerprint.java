/*
 * Builds an identifying string for the installed APK. The CRC of classes.dex and a SHA-1 of the
 * signing certificate's public key are concatenated, hashed again with SHA-1, and prefixed by
 * HEADER. A missing package or unreadable APK yields null, while a failed sub-step adds an empty
 * string instead.
 */
package com.lanravo.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Fingerprint {

	private static final String HEADER = "$android$v0$";

	public static String fingerprint(Context context) {

		String hash = null;

		try {
			final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(),
					PackageManager.GET_SIGNATURES
					);

			final ZipFile zf = new ZipFile(packageInfo.applicationInfo.publicSourceDir);
			// The CRC is read from the zip entry's metadata, so the dex content itself is not
			// hashed here.
			final String check = checksum(zf);
			final String cert = certificate(zf);
			final String token = check + cert;

			hash = HEADER + SHA1(token.getBytes());


		} catch (PackageManager.NameNotFoundException | IOException e) {
			;
		}

		return hash;
	}

	private static String checksum(ZipFile apk) {
		String result;
		try {
			ZipEntry ze = apk.getEntry("classes.dex");
			result = String.valueOf(ze.getCrc());
		} catch (Exception e) {
			System.out.println("Could not open file at: " + apk);
			result = "";
		}

		return result;
	}

	private static String certificate(ZipFile apk) {
		InputStream crt = null;
		String result;
		try {
			final CertificateFactory cf = CertificateFactory.getInstance("X509");
			// Only the entry META-INF/CERT.RSA is read. If it is absent, getInputStream throws and
			// this part becomes empty.
			final ZipEntry ze = apk.getEntry("META-INF/CERT.RSA");
			crt = apk.getInputStream(ze);
			final X509Certificate c = (X509Certificate) cf.generateCertificate(crt);
			final MessageDigest md = MessageDigest.getInstance("SHA1");
			// The encoded public key is digested here, and SHA1 then hashes these digest bytes
			// again into hex.
			final byte[] k = md.digest(c.getPublicKey().getEncoded());

			result = SHA1(k);

		} catch (Exception e) {
			Timber.e("Could not get certificate", e);
			result = "";
		} finally {
			try {
				if (crt != null) crt.close();
			} catch (IOException e) {
				Timber.e("Could not close stream", e);
			}
		}

		return result;
	}

	private static String SHA1(byte[] input) {
		String sha1 = "";
		try {
			MessageDigest crypt = MessageDigest.getInstance("SHA1");
			crypt.update(input);
			byte[] data = crypt.digest();
			for(int i=0; i<data.length; i++) {
				// Adding 0x100 forces three hex digits, and substring drops the leading 1. For
				// example, byte 0x0a becomes 10a and then 0a.
				sha1 += Integer.toString( ( data[i] & 0xff ) + 0x100, 16).substring( 1 );
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			sha1 = "";
		}
		return sha1;
	}

}
