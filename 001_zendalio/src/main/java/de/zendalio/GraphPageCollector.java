/*
 * Helpers for reading Graph collection responses. nonNullList turns a null list into an empty one,
 * and collectAllPages walks a first page and every following page with the SDK's PageIterator,
 * gathering each item into one list.
 */
package de.zendalio;

import com.microsoft.graph.core.tasks.PageIterator;
import com.microsoft.graph.serviceclient.GraphServiceClient;
import com.microsoft.kiota.serialization.AdditionalDataHolder;
import com.microsoft.kiota.serialization.Parsable;
import com.microsoft.kiota.serialization.ParsableFactory;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class GraphPageCollector {
  public <T> List<T> nonNullList(List<T> list) {
    // The empty list returned for null is immutable, so callers must not add to it.
    return list != null ? list : Collections.emptyList();
  }

  public <TEntity extends Parsable, TCollectionPage extends Parsable & AdditionalDataHolder> List<TEntity> collectAllPages(GraphServiceClient graphClient, final TCollectionPage collectionPage, ParsableFactory<TCollectionPage> collectionPageFactory) {
    LinkedList<TEntity> items = new LinkedList<TEntity>();
    // A null first page yields an empty, mutable list without any request.
    if (collectionPage == null) {
      return items;
    }

    try {
      PageIterator<TEntity, TCollectionPage> pageIterator = new PageIterator.Builder<TEntity, TCollectionPage>().client(graphClient).collectionPage(collectionPage).collectionPageFactory(collectionPageFactory).processPageItemCallback(item -> {
        items.add(item);
        // Returning true tells the iterator to keep going to the next item and page.
        return true;
      }).build();
      pageIterator.iterate();
    } catch (ReflectiveOperationException ex) {
      throw new IllegalStateException("Cannot iterate Graph collection response of type " + collectionPage.getClass().getName(), ex);
    }

    return items;
  }
}
