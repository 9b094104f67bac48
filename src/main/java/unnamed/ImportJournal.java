package unnamed;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/** What one installDocumentFiles import did so far, for its rollback. */
public final class ImportJournal {
    /** CreatedEntry items in creation order, parents before children. */
    public final ArrayList createdEntries = new ArrayList<>();
    /** Overwritten document Uri to the File holding its previous content. */
    public final LinkedHashMap backups = new LinkedHashMap<>();
    public int importedCount;
}
