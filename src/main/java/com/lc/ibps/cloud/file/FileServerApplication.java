/*
 * Spring Boot entry point; scanning com.lc.ibps registers the components of every package in this
 * document, the configuration, persistence and FastDFS client included.
 */
package com.lc.ibps.cloud.file;

import com.lc.ibps.cloud.file.service.impl.UploadServiceFastDFSImpl;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

@SpringBootApplication(scanBasePackages = "com.lc.ibps")
public class FileServerApplication {

	public static void main(String[] args) {
		SpringApplication.run(FileServerApplication.class, args);
	}

	/**
	 * Exposes UploadServiceFastDFSImpl as a bean, which the test autowires.
	 */
	@Bean
	public UploadServiceFastDFSImpl uploadServiceFastDFSImpl() {
		return new UploadServiceFastDFSImpl();
	}
}
