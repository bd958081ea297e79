package com.lc.ibps.cloud.fastdfs.client;

// Stand-in for the FastDFS client: no FastDFS server can be had here, so files are kept under a local folder,
// named group/path.ext as FastDFS names them, with their metadata in a .meta properties file beside each.

import com.lc.ibps.base.core.util.string.StringUtil;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class FastDFSClient {

	@Value("${fastdfs.store-dir}")
	private String storeDir;

	public String uploadFile(byte[] bytes, String ext) throws IOException {
		return uploadFile(bytes, ext, null);
	}

	public String uploadFile(byte[] bytes, String ext, Map<String, String> metadata) throws IOException {
		String filePath = "group1/M00/" + UUID.randomUUID() + (StringUtil.isNotEmpty(ext) ? "." + ext : "");
		Files.createDirectories(path(filePath).getParent());
		Files.write(path(filePath), bytes);
		if (metadata != null) {
			setMetadata(filePath, metadata);
		}
		return filePath;
	}

	/**
	 * This makes the same ordinary file as uploadFile; in FastDFS only a file uploaded as an
	 * appender file can later take an append, while here appendFile writes to any stored file.
	 */
	public String uploadAppenderFile(byte[] bytes, String ext, Map<String, String> metadata) throws IOException {
		return uploadFile(bytes, ext, metadata);
	}

	public void appendFile(String filePath, byte[] bytes) throws IOException {
		Files.write(path(filePath), bytes, StandardOpenOption.APPEND);
	}

	public void setMetadata(String filePath, Map<String, String> metadata) throws IOException {
		Properties properties = new Properties();
		properties.putAll(getFileMetadata(filePath));
		properties.putAll(metadata);
		try (Writer writer = Files.newBufferedWriter(path(filePath + ".meta"))) {
			properties.store(writer, null);
		}
	}

	public Map<String, String> getFileMetadata(String filePath) throws IOException {
		Map<String, String> metadata = new HashMap<>();
		if (Files.exists(path(filePath + ".meta"))) {
			Properties properties = new Properties();
			try (Reader reader = Files.newBufferedReader(path(filePath + ".meta"))) {
				properties.load(reader);
			}
			properties.forEach((key, value) -> metadata.put((String) key, (String) value));
		}
		return metadata;
	}

	public byte[] downloadFile(String filePath) throws IOException {
		return Files.readAllBytes(path(filePath));
	}

	public void deleteFile(String filePath) throws IOException {
		Files.delete(path(filePath));
		Files.deleteIfExists(path(filePath + ".meta"));
	}

	public Map<String, Long> getFileInfo(String filePath) throws IOException {
		Map<String, Long> info = new HashMap<>();
		if (Files.exists(path(filePath))) {
			info.put("fileSize", Files.size(path(filePath)));
		}
		return info;
	}

	private Path path(String filePath) {
		return Paths.get(storeDir, filePath);
	}
}
