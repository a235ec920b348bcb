package com.ralbelor.encryption;

import android.os.Build;
import android.util.Base64;

import com.ralbelor.util.IOUtil;
import com.dalverex.EncryptedOutputStream;
import com.dalverex.SignatureOutputStream;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.DataOutputStream;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

/**
 * Output layout: a 4-byte length, then the RSA-encrypted AES key and IV, then the AES-encrypted
 * stream. That stream holds the zip, then the signing id, its 4-byte length, the signature and its
 * 4-byte length.
 */
public class PackedEncryptedOutput {

	private ZipOutputStream zip;
	private SignatureOutputStream sig_os;
	private EncryptedOutputStream aes_os;
	private Signature sig;
	private Cipher aes;
	private Cipher rsa;
	private FileDescriptor fd;
	private String signingId;
	private SecretKey aes_key;
	private DataOutputStream out;

	static KeyPair test_keys;
	static KeyGenerator aes_gen;

	static {
		try {
			aes_gen = KeyGenerator.getInstance("AES");
			aes_gen.init(128);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/*
	 * This constructor requires two keys: one public key and one private key.
	 * It also requires a string identifying the entity whose 'signature' is
	 * to be attached to the package. The private key must be for this entity.
	 */
	public PackedEncryptedOutput(OutputStream output, String signingId_, PublicKey pub_key, PrivateKey priv_key)
			throws IOException {
		try {
			aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
			rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");

			sig = Signature.getInstance("SHA1withRSA");

			// A new 128-bit key for each package. The cipher is initialised without an IV, so it
			// makes a random one, which is read back with getIV.
			aes_key = aes_gen.generateKey();

			aes.init(Cipher.ENCRYPT_MODE, aes_key);
			rsa.init(Cipher.ENCRYPT_MODE, pub_key);
			sig.initSign(priv_key);

			// fd is kept only for a FileOutputStream, so close() can sync it. Other streams skip
			// the sync.
			try {
				fd = ((FileOutputStream) output).getFD();
			} catch (ClassCastException e) {
				fd = null;
			}

			// Write at the front of the output packet IV and KEY that have been
			// RSA encrypted

			out = new DataOutputStream(output);

			signingId = signingId_;

			byte[] encrypted_key = null;
			byte[] encrypted_iv = null;

			// update only buffers the key. doFinal encrypts key and IV together as one PKCS#1
			// block, e.g. 16 + 16 = 32 plaintext bytes. The null checks cover either call giving
			// no bytes.
			encrypted_key = rsa.update(aes_key.getEncoded());
			try {
				encrypted_iv = rsa.doFinal(aes.getIV());
			} catch (BadPaddingException e) {
				throw new IOException(e.toString());
			} catch (IllegalBlockSizeException e) {
				throw new IOException(e.toString());
			}

			int E = 0;
			if (encrypted_key != null)
				E += encrypted_key.length;
			if (encrypted_iv != null)
				E += encrypted_iv.length;
			// E is the byte count of the RSA output. A reader needs it to find where the AES data
			// starts.
			out.writeInt(E);

			if (encrypted_key != null)
				out.write(encrypted_key);
			if (encrypted_iv != null)
				out.write(encrypted_iv);

			// Write path is zip, then signer, then AES, then output. The signature covers the
			// plain zip bytes only.
			aes_os = new EncryptedOutputStream(output, aes);
			sig_os = new SignatureOutputStream(aes_os, sig);
			zip = new ZipOutputStream(sig_os);

		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e.toString());
		} catch (NoSuchPaddingException e) {
			throw new IOException(e.toString());
		} catch (InvalidKeyException e) {
			throw new IOException(e.toString());
		}
	}

	/*
	 * Creates an instance from keys in PEM format
	 */
	public static PackedEncryptedOutput createFromPems(OutputStream output, String signingId_, String pub_key,
			String priv_key) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException,
			NoSuchProviderException {

		KeyFactory factory;

		// From Android P on, the default provider is used. Before that, "BC" is named explicitly.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			factory = KeyFactory.getInstance("RSA");
		} else {
			factory = KeyFactory.getInstance("RSA", "BC");
		}

		PublicKey pb = factory.generatePublic(new X509EncodedKeySpec(parseKey(pub_key)));
		PrivateKey pk = factory.generatePrivate(new PKCS8EncodedKeySpec(parseKey(priv_key)));
		return new PackedEncryptedOutput(output, signingId_, pb, pk);
	}

	private static byte[] parseKey(String key_pem) {
		// Keeps only the text between the BEGIN and END armor lines. A string with no armor is
		// decoded as it is. Base64.DEFAULT accepts the line breaks.
		Pattern pat = Pattern.compile("(?m)(?s)^---*BEGIN.*---*$(.*)^---*END.*---*$.*");
		Matcher m = pat.matcher(key_pem);
		String pk = m.replaceFirst("$1");
		return Base64.decode(pk, Base64.DEFAULT);
	}

	/**
	 * Write a file into the package. Multiple files can be written into a
	 * package, each of which is identified by a filename string.
	 */
	public void putEntry(String filename, InputStream input) throws IOException {
		zip.putNextEntry(new ZipEntry(filename));
		IOUtil.copyAll(input, zip);
		zip.closeEntry();
	}

	/**
	 * Write a file into the package. Multiple files can be written into a
	 * package, each of which is identified by a filename string.
	 */
	public void putEntry(String filename, String content) throws IOException {
		zip.putNextEntry(new ZipEntry(filename));
		// getBytes uses the platform default charset.
		zip.write(content.getBytes());
		zip.closeEntry();
	}

	/**
	 * Finalises the encrypted zip by flushing all data through the encryption
	 * and signer output streams, appending the signing id and the signature,
	 * and closing all streams, including the underlying output stream.
	 */
	public void close() throws IOException {
		DataOutputStream stream = null;
		try {
			// The zip must be finished and flushed through the signer before sig.sign(). Otherwise its
			// last bytes fall outside the signature.
			zip.finish();
			zip.flush();
			sig_os.flush();
			try {
				byte[] signingId_ = signingId.getBytes();
				byte[] sig_ = sig.sign();
				// The trailer goes to aes_os, not sig_os, so it is encrypted but not signed. Each
				// length follows its value, so a reader parses it from the end.
				stream = new DataOutputStream(aes_os);
				stream.write(signingId_);
				stream.writeInt(signingId_.length);
				stream.write(sig_);
				stream.writeInt(sig_.length);
				stream.flush();
			} catch (SignatureException ex) {
				FirebaseCrashlytics.getInstance().recordException(ex);
				throw new IOException(ex.toString());
			}
			// Writes the final padded AES block, so it must come after the trailer.
			aes_os.finish();
			if (null != fd) {
				try {
					// Sync failures are ignored.
					fd.sync();
				} catch (IOException e) {

				}
			}
		} catch (IOException e) {
			closeQuietly(out);
			closeQuietly(aes_os);
			closeQuietly(sig_os);
			closeQuietly(zip);
			throw e;
		}
		out.close();
		aes_os.close();
		sig_os.close();
		zip.close();
		stream.close();
	}

	private static void closeQuietly(OutputStream s) {
		try {
			s.close();
		} catch (IOException e) {
			// Ignored; the original error is rethrown.
		}
	}
}
