package ru.welverix.util;

import java.io.IOException;
import java.io.InputStream;

// Opens a file when asked to
public interface IOpenFile
{
	InputStream Open() throws IOException;
}
