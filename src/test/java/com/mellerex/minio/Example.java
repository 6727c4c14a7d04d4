package com.mellerex.minio;

import com.mellerex.framework.DataService.DataEntry;

import io.minio.MinioClient;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Saves a text through MinioDataService, loads it back and deletes it.
 * Arguments: url accessKey secretKey bucket path text
 */
public class Example {

	public static void main(String[] args) throws Exception {
		MinioClient client = new MinioClient(args[0], args[1], args[2]);
		if (!client.bucketExists(args[3])) {
			client.makeBucket(args[3]);
		}
		DataEntry entry = new MinioDataService(args[0], args[1], args[2], args[3]).getDataEntry(args[4]);
		try (OutputStream out = entry.save()) {
			out.write(args[5].getBytes());
		}
		System.out.println("exists: " + entry.exists());
		try (InputStream in = entry.load()) {
			System.out.println(new String(in.readAllBytes()));
		}
		entry.delete();
		System.out.println("exists: " + entry.exists());
	}

}
