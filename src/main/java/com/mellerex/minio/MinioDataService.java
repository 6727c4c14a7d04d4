/*
 * Exposes objects in one MinIO bucket through the DataService interface, treating each object key
 * as a flat data entry. The constructor creates a single client that every entry uses, and
 * getDataEntry wraps a key in an anonymous DataEntry. Writes are held in memory and sent only when
 * the output stream is closed; reads, existence checks and deletes call the client directly, with
 * client failures turned into IOException.
 */
package com.mellerex.minio;

import com.mellerex.framework.DataService;

import io.minio.MinioClient;
import io.minio.errors.ErrorResponseException;
import io.minio.errors.InsufficientDataException;
import io.minio.errors.InternalException;
import io.minio.errors.InvalidArgumentException;
import io.minio.errors.InvalidBucketNameException;
import io.minio.errors.InvalidEndpointException;
import io.minio.errors.InvalidPortException;
import io.minio.errors.InvalidResponseException;
import io.minio.errors.NoResponseException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import org.xmlpull.v1.XmlPullParserException;

public class MinioDataService implements DataService {

	/**
	 * Shared by every entry this service creates, so all of them use the same endpoint and
	 * credentials.
	 */
	private MinioClient minioClient;
	private String bucketName;
	
	public String getBucketName() {
		return bucketName;
	}
	
	public MinioDataService(String serviceURL, String accessKey, String secretKey, String bucketName)
			throws InvalidEndpointException, InvalidPortException {
		// Bad endpoint or port values fail here, before any entry can be requested.
		this.minioClient = new MinioClient(serviceURL, accessKey, secretKey);
		this.bucketName = bucketName;
	}

	@Override
	public DataEntry getDataEntry(String path) {
		// The captured path is used unchanged as the object key in every operation below.
		return new DataEntry() {

			// Nothing reaches the bucket while writing; the whole content sits in memory until
			// close.
			public OutputStream save() throws IOException {
				
				return new ByteArrayOutputStream() {
					
					// the buffered content is uploaded as one object when the stream is closed
					@Override
					public void close() throws IOException {
						super.close();
						
						try {
							// count is passed as the size because buf is usually larger than what
							// was written, e.g. 40 bytes written into a 64-byte buffer uploads 40.
							minioClient.putObject(bucketName, path, new ByteArrayInputStream(this.buf), (long) this.count, null, null, "application/octet-stream");
						} catch (InvalidKeyException | InvalidBucketNameException | NoSuchAlgorithmException
								| NoResponseException | ErrorResponseException | InternalException
								| InvalidArgumentException | InsufficientDataException | InvalidResponseException
								| XmlPullParserException e) {
							// Client failures that are already IOException are rethrown as they
							// are; the rest are wrapped, so callers only need to handle
							// IOException.
							if(e instanceof IOException) {
								throw (IOException)e;
							}
							throw new IOException(e);
						}
					}
				};
			}

			// The argument shadows the captured path and is used as a full key, not resolved
			// against this entry.
			public DataEntry relative(String path) {
				return MinioDataService.this.getDataEntry(path);
			}

			// Unsupported operations are reported differently: moveTo throws a checked
			// IOException, while mkdir throws an unchecked exception.
			public void moveTo(DataEntry entry) throws IOException {
				throw new IOException("unsupported operation: moveTo");
			}

			public void mkdir() {
				throw new UnsupportedOperationException("unsupported operation: mkdir");
			}

			public InputStream load() throws IOException {
				try {
					// The caller owns the returned stream and must close it.
					return minioClient.getObject(bucketName, path);
				} catch (InvalidKeyException | InvalidBucketNameException | NoSuchAlgorithmException
						| InsufficientDataException | NoResponseException | ErrorResponseException | InternalException
						| InvalidArgumentException | InvalidResponseException | XmlPullParserException e) {
					if(e instanceof IOException) {
						throw (IOException)e;
					}
					throw new IOException(e);
				}
			}

			// Keys are treated as flat objects, so there are never children, and the type checks
			// below do not depend on the object existing.
			public DataEntry[] list() {
				return new DataEntry[] {};
			}

			public boolean isDirectory() {
				return false;
			}

			public boolean isData() {
				return true;
			}

			public String getName() {
				return path;
			}

			public boolean exists() {
				try {
					// Any failure, including network or credential errors, is reported as false,
					// so false does not prove the object is missing.
					minioClient.statObject(bucketName, path);
				} catch (InvalidKeyException | InvalidBucketNameException | NoSuchAlgorithmException
						| InsufficientDataException | NoResponseException | ErrorResponseException | InternalException
						| InvalidResponseException | InvalidArgumentException | IOException | XmlPullParserException e) {
					return false;
				}
				return true;
			}

			public void delete() throws IOException {
				try {
					minioClient.removeObject(bucketName, path);
				} catch (InvalidKeyException | InvalidBucketNameException | NoSuchAlgorithmException
						| InsufficientDataException | NoResponseException | ErrorResponseException | InternalException
						| InvalidArgumentException | InvalidResponseException | XmlPullParserException e) {
					if(e instanceof IOException) {
						throw (IOException)e;
					}
					throw new IOException(e);
				}
			}
		};
	}

}
