package com.alvavex.svenbenny.whitelabelapplication.events;

import com.alvavex.svenbenny.mibkit.events.DecompressEvent;

/**
 * A decompress event of an issue file being imported.
 */
public class ImportWizardDecompressEvent extends DecompressEvent {
}
