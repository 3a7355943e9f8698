package com.melrobex.oris;

import androidx.core.content.FileProvider;

/**
 * Shares the downloaded update APK with the package installer as a {@code content://} URI.
 */
public final class UpdateFileProvider extends FileProvider {}
