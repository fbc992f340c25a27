package local.tvmorph.tv;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** Single worker thread keeping at most one pending task; a newer task replaces the waiting one. */
final class CatalogWriteQueue {
 /**
  * Queue holds one waiting task; a new submission discards it while the running task continues.
  */
 static ExecutorService create(){
  return new ThreadPoolExecutor(1,1,0,TimeUnit.MILLISECONDS,new ArrayBlockingQueue<>(1),
   new ThreadPoolExecutor.DiscardOldestPolicy());
 }
}
