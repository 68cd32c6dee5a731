package com.sun.media.jai.codec;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Stand-in for the imaging library's FileSeekableStream: a SeekableStream over a file's bytes.
 */
public class FileSeekableStream extends SeekableStream {

	public FileSeekableStream(File file) throws IOException {
		super(Files.readAllBytes(file.toPath()));
	}
}
