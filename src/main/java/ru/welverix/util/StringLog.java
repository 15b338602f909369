package ru.welverix.util;

// The log that the group loaders take; nothing writes to it
public class StringLog
{
}
