/*
 * Boots the whole application with an in-memory H2 database and a local store folder, then drives
 * the upload endpoints through MockMvc. Results are checked both in the JSON answers and by
 * calling UploadServiceFastDFSImpl directly. Each request carries user headers with a random
 * account, so per-user state cannot leak between tests. The tests cover a whole-file upload, a
 * chunked upload that resumes after its cached state is dropped, a second record sharing one
 * stored file, a copy made when duplicate is on, and the error envelope.
 */
package com.lc.ibps.cloud.file;

import static org.junit.jupiter.api.Assertions.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.jayway.jsonpath.JsonPath;
import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.cloud.file.service.impl.UploadServiceFastDFSImpl;
import com.lc.ibps.cloud.redis.utils.RedisUtil;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.util.DigestUtils;

/**
 * fastdfs.store-dir is the folder FastDFSClient writes to, which is why the delete test can look
 * for files under target/test-store.
 */
@SpringBootTest(properties = {"spring.datasource.url=jdbc:h2:mem:test", "fastdfs.store-dir=target/test-store"})
@AutoConfigureMockMvc
class UploadProviderTest {

	// JUnit 5 creates a new instance for each test method, so each test gets its own account and
	// its own Redis keys.
	private final String account = "test-" + UUID.randomUUID();
	@Autowired
	private MockMvc mvc;
	@Autowired
	private UploadServiceFastDFSImpl uploadService;

	@Test
	void uploadsWholeFileAndDownloadsIt() throws Exception {
		byte[] bytes = UUID.randomUUID().toString().getBytes();
		// a fileMd5 without a chunk index is a whole-file upload: the md5 is the content's
		String json = call(multipart("/upload/uploadFile").file(new MockMultipartFile("file", "a.txt", null, bytes)).param("fileMd5", "x"));
		// The answer's md5 is the content's digest even though "x" was sent, and fileSize is 36,
		// the length of a UUID string.
		assertEquals(DigestUtils.md5DigestAsHex(bytes), JsonPath.read(json, "$.data.md5"));
		assertEquals("txt", JsonPath.read(json, "$.data.ext"));
		assertEquals(bytes.length, (int) JsonPath.read(json, "$.data.fileSize"));
		// The answer leaves fileBytes out; the content comes back only through downloadFile.
		assertNull(JsonPath.read(json, "$.data.fileBytes"));
		assertArrayEquals(bytes, uploadService.downloadFile(JsonPath.read(json, "$.data.id")).getFileBytes());
		assertThrows(Exception.class, () -> uploadService.downloadFile("unknown"));
	}

	@Test
	void uploadsChunksResumesMergesSavesAgainAndDeletes() throws Exception {
		// A UUID without hyphens is 32 hex digits, the shape of an MD5 hex string, and is unique
		// to this run.
		String md5 = UUID.randomUUID().toString().replace("-", "");
		// No record has this md5 yet, so the answer is "N".
		assertEquals("N", data(post("/upload/checkMd5").param("fileMd5", md5)));
		String first = call(chunk("abc".getBytes()).param("fileMd5", md5).param("chunk", "0").param("chunkSize", "3"));
		// After only the first chunk, the record is marked unfinished with isFail 1.
		assertEquals(1, (int) JsonPath.read(first, "$.data.isFail"));
		// The test expects "N" for the chunk already stored and "Y" for chunk 1, the next one to
		// send.
		assertEquals("N", data(json("/upload/checkChunk", "{\"fileMd5\":\"" + md5 + "\",\"chunk\":\"0\",\"chunkSize\":3}")));
		assertEquals("Y", data(json("/upload/checkChunk", "{\"fileMd5\":\"" + md5 + "\",\"chunk\":\"1\",\"chunkSize\":3}")));
		// the cached state has expired: checkMd5 finds the unfinished upload and the next chunk appends to it
		RedisUtil.redisTemplate.delete("file-server:fastDFS:" + account + ":" + md5);
		assertEquals("N", data(post("/upload/checkMd5").param("fileMd5", md5)));
		// This chunk's fields travel as one JSON parameter named uploadFileVo instead of separate
		// parameters; both forms must reach the upload.
		call(chunk("def".getBytes()).param("uploadFileVo", "{\"fileMd5\":\"" + md5 + "\",\"chunk\":\"1\",\"chunkSize\":\"3\"}"));
		// fileSize 6 is the two 3-byte chunks together.
		String merged = call(json("/upload/mergeChunks", "{\"fileMd5\":\"" + md5 + "\",\"fileName\":\"b.bin\",\"fileSize\":6}"));
		String id = JsonPath.read(merged, "$.data.id");
		// The merge finishes the record created by the first chunk instead of making a new one,
		// clears isFail and replaces the chunk name "blob" with b.bin.
		assertEquals(JsonPath.<String>read(first, "$.data.id"), id);
		assertNull(JsonPath.read(merged, "$.data.isFail"));
		assertEquals("b.bin", JsonPath.read(merged, "$.data.fileName"));
		assertArrayEquals("abcdef".getBytes(), uploadService.downloadFile(id).getFileBytes());

		assertEquals("Y", data(post("/upload/checkMd5").param("fileMd5", md5)));
		// With fileExists true and the content already stored, a new record is made that points at
		// the same stored file.
		String again = call(json("/upload/mergeChunks", "{\"fileMd5\":\"" + md5 + "\",\"fileName\":\"c.bin\",\"fileSize\":6,\"fileExists\":true}"));
		String filePath = JsonPath.read(merged, "$.data.filePath");
		assertEquals(filePath, JsonPath.read(again, "$.data.filePath"));
		assertNotEquals(id, JsonPath.read(again, "$.data.id"));
		// An unknown id is skipped without an error, and the stored file remains because the
		// second record still names its path.
		uploadService.deleteFile(new String[] {id, "unknown"});
		assertTrue(Files.exists(Paths.get("target/test-store", filePath)));
		uploadService.deleteFile(new String[] {JsonPath.read(again, "$.data.id")});
		// Deleting the last record that names the path removes the stored file.
		assertFalse(Files.exists(Paths.get("target/test-store", filePath)));
	}

	@Test
	void savesACopyWhenDuplicateIsOn() throws Exception {
		byte[] bytes = UUID.randomUUID().toString().getBytes();
		// No fileMd5 is sent here; the md5 is taken from the answer.
		String json = call(multipart("/upload/uploadFile").file(new MockMultipartFile("file", "d.txt", null, bytes)));
		String md5 = JsonPath.read(json, "$.data.md5");
		assertEquals("Y", data(post("/upload/checkMd5").param("fileMd5", md5)));
		// ReflectionTestUtils finds the duplicate field in the AbstractUploadService superclass.
		ReflectionTestUtils.setField(uploadService, "duplicate", true);
		try {
			String copy = call(json("/upload/mergeChunks", "{\"fileMd5\":\"" + md5 + "\",\"fileName\":\"d.txt\",\"fileSize\":1,\"fileExists\":true}"));
			// With duplicate on, the merge stores a separate copy at a new path with the same
			// bytes.
			assertNotEquals(JsonPath.<String>read(json, "$.data.filePath"), JsonPath.read(copy, "$.data.filePath"));
			assertArrayEquals(bytes, uploadService.downloadFile(JsonPath.read(copy, "$.data.id")).getFileBytes());
		} finally {
			// The Spring context and this bean are shared with the other tests, so the flag must
			// be reset even if an assertion fails.
			ReflectionTestUtils.setField(uploadService, "duplicate", false);
		}
	}

	@Test
	void failingCallAnswersErrorAttachment() throws Exception {
		// No fileMd5 is given, so the merge fails and the answer carries the error state, message
		// and cause.
		String json = call(json("/upload/mergeChunks", "{\"fileName\":\"e.txt\"}"));
		assertEquals(StateEnum.ERROR_ATTACHMENT.getCode(), (int) JsonPath.read(json, "$.state"));
		assertEquals(StateEnum.ERROR_ATTACHMENT.getText(), JsonPath.read(json, "$.message"));
		assertNotNull(JsonPath.read(json, "$.cause"));
	}

	private MockHttpServletRequestBuilder chunk(byte[] bytes) {
		return multipart("/upload/uploadFile").file(new MockMultipartFile("file", "blob", null, bytes));
	}

	private MockHttpServletRequestBuilder json(String path, String body) {
		return post(path).contentType(MediaType.APPLICATION_JSON).content(body);
	}

	private String data(MockHttpServletRequestBuilder request) throws Exception {
		return JsonPath.read(call(request), "$.data");
	}

	private String call(MockHttpServletRequestBuilder request) throws Exception {
		// These headers are what ContextUtil.getCurrentUser reads, so the account here is the
		// current user's account.
		request.header("X-User-Id", "1").header("X-User-Account", account).header("X-User-Name", "test");
		// Decoding as UTF-8 keeps the non-ASCII ERROR_ATTACHMENT message intact for the
		// comparison.
		return mvc.perform(request).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
	}
}
