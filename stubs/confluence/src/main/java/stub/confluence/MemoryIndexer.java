/**
 * Stand-in for the host program (Confluence): the search index. reIndex keeps, per content id, the title, the body and
 * the text every registered Extractor2 adds; search finds content whose kept text contains the words.
 */
package stub.confluence;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.plugins.index.api.Extractor2;
import com.atlassian.confluence.search.ConfluenceIndexer;

public class MemoryIndexer implements ConfluenceIndexer {
    private static final Logger LOG = LoggerFactory.getLogger(MemoryIndexer.class);

    private final List<Extractor2> extractors = new CopyOnWriteArrayList<>();
    private final Map<Long, ContentEntityObject> contents = new LinkedHashMap<>();
    private final Map<Long, String> texts = new LinkedHashMap<>();

    /** The host registers the plug-in's extractors. */
    public void addExtractor(Extractor2 extractor) {
        extractors.add(extractor);
    }

    @Override
    public void reIndex(ContentEntityObject content) {
        StringBuilder text = new StringBuilder();
        text.append(content.getTitle()).append('\n').append(content.getBodyAsString());
        for (Extractor2 extractor : extractors) {
            try {
                StringBuilder extracted = extractor.extractText(content);
                if (extracted != null) {
                    text.append('\n').append(extracted);
                }
            } catch (RuntimeException e) {
                LOG.warn("Extractor {} failed on {}", extractor.getClass().getName(), content, e);
            }
        }
        synchronized (this) {
            contents.put(content.getId(), content);
            texts.put(content.getId(), text.toString());
        }
    }

    public synchronized void unIndex(ContentEntityObject content) {
        contents.remove(content.getId());
        texts.remove(content.getId());
    }

    /** Indexed content whose text contains every word of the query (case-insensitive). */
    public synchronized List<ContentEntityObject> search(String query) {
        String[] words = query.toLowerCase(Locale.ROOT).trim().split("\\s+");
        List<ContentEntityObject> found = new ArrayList<>();
        texts.forEach((id, text) -> {
            String lower = text.toLowerCase(Locale.ROOT);
            boolean all = true;
            for (String word : words) {
                all &= lower.contains(word);
            }
            if (all) {
                found.add(contents.get(id));
            }
        });
        return found;
    }
}
