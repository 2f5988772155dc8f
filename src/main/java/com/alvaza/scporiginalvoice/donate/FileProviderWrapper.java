package com.alvaza.scporiginalvoice.donate;

import android.support.v4.content.FileProvider;

/**
 * Trivial subclass of {@link FileProvider} so the app can declare a provider with its own class name.
 */
public class FileProviderWrapper extends FileProvider
{
}
