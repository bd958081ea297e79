/*
 * JDBC access to the file_info table through JdbcTemplate. Records get their id from initFileInfo
 * before save inserts them, because the insert writes the id column itself. save and update send
 * the same argument array, in the order the helper args builds, and every lookup goes through
 * first, which returns the first matching row or null. isUnique tells whether any other record
 * names the same stored path.
 */
package com.lc.ibps.components.upload.persistence;

import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.components.upload.model.FileInfo;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Resource;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

@Service
public class FileInfoPersistenceService {

	/**
	 * Maps snake_case columns to FileInfo properties, so file_path fills filePath; one instance is
	 * shared by every query.
	 */
	private static final BeanPropertyRowMapper<FileInfo> MAPPER = new BeanPropertyRowMapper<>(FileInfo.class);
	@Resource
	private JdbcTemplate jdbcTemplate;

	/**
	 * Random UUID ids mean two records for the same content still differ, as the test's second
	 * merge of one md5 shows.
	 */
	public FileInfo initFileInfo() {
		FileInfo fileInfo = new FileInfo();
		fileInfo.setId(UUID.randomUUID().toString());
		return fileInfo;
	}

	public FileInfo save(FileInfo fileInfo, Map<String, Object> params) {
		// The md5 from the request parameter fileMd5 is used only when the record has none yet.
		if (BeanUtils.isEmpty(fileInfo.getMd5())) {
			fileInfo.setMd5((String) params.get("fileMd5"));
		}
		// args puts id last, matching both the insert's column list and the update's where clause.
		jdbcTemplate.update("insert into file_info (file_name, ext, file_size, md5, file_path, is_fail, id) values (?, ?, ?, ?, ?, ?, ?)",
				args(fileInfo));
		return fileInfo;
	}

	public FileInfo update(FileInfo fileInfo, Map<String, Object> params) {
		jdbcTemplate.update("update file_info set file_name = ?, ext = ?, file_size = ?, md5 = ?, file_path = ?, is_fail = ? where id = ?",
				args(fileInfo));
		return fileInfo;
	}

	/**
	 * Gives null, not an exception, for an unknown id.
	 */
	public FileInfo getLoaclUpload(String id) {
		return first("select * from file_info where id = ?", id);
	}

	public FileInfo getByMd5(String md5) {
		return first("select * from file_info where md5 = ?", md5);
	}

	/**
	 * Matches only records flagged with is_fail 1, which the test sees on an upload whose chunks
	 * are still arriving.
	 */
	public FileInfo getByIsFail(String md5) {
		return first("select * from file_info where md5 = ? and is_fail = 1", md5);
	}

	/**
	 * Counts rows other than this one that share its file_path; for example, two records sharing a
	 * path make this false for each, while a null path matches no row and gives true.
	 */
	public boolean isUnique(FileInfo fileInfo) {
		Integer count = jdbcTemplate.queryForObject("select count(*) from file_info where file_path = ? and id <> ?",
				Integer.class, fileInfo.getFilePath(), fileInfo.getId());
		return count == 0;
	}

	public void deleteInfo(String id) {
		jdbcTemplate.update("delete from file_info where id = ?", id);
	}

	private Object[] args(FileInfo fileInfo) {
		return new Object[] {fileInfo.getFileName(), fileInfo.getExt(), fileInfo.getFileSize(), fileInfo.getMd5(),
				fileInfo.getFilePath(), fileInfo.getIsFail(), fileInfo.getId()};
	}

	/**
	 * md5 is not unique, since two records may share content; with no order by, which of several
	 * matching rows comes first is up to the database.
	 */
	private FileInfo first(String sql, String value) {
		List<FileInfo> list = jdbcTemplate.query(sql, MAPPER, value);
		return list.isEmpty() ? null : list.get(0);
	}
}
