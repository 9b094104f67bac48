/*
 * Exposes ContentFileProvider under this class name, adding no behaviour.
 */
package com.brinerex.update_all;

import unnamed.ContentFileProvider;

public final class UpdateFileProvider extends ContentFileProvider {}
