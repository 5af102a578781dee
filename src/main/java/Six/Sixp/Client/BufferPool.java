/*
 * Reuses Buffer objects: callers take one from Get and hand it back with Release, which files it
 * in a queue keyed by its Size. Get prefers a buffer of exactly the requested size, then the
 * smallest larger size that has one, and allocates only when neither exists. Clear and Service
 * drop every pooled buffer.
 */
package Six.Sixp.Client;

import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Queue;

    class BufferPool
    {
        /**
         * Maps a buffer Size to its queue of idle buffers; a key stays, with an empty queue, after
         * its buffers are taken.
         */
        private Hashtable<Integer,Queue<Buffer>> _pool; 

        public BufferPool()
        {
            _pool = new Hashtable<Integer,Queue<Buffer>>();
        }

        void Service(Object state)
        {
            Clear();
        }

        public Buffer Get(int size)
        {
            Buffer b;
            if (_pool.size() == 0)
            {
                b = new Buffer(size);
            }
            else
            {
                Queue<Buffer> bl = null;
                boolean present = _pool.containsKey(size);
                int qsize = 0;
                if (present)
                {
                    bl = _pool.get(size);
                    qsize = bl.size();
                }

                if (present && qsize > 0)
                {
                    b = bl.poll();
                }
                else
                {
                    // pick the smallest pooled buffer that is large enough
                    int s = Integer.MAX_VALUE;
                    bl = null;
                    for (int key : _pool.keySet())
                    {
                    	Queue<Buffer> value = _pool.get(key);
                        // Example: keys 64 (empty), 128 (one buffer), 256 (two); Get(100) skips 64
                        // and picks 128.
                        if (key >= size && value.size() != 0 && key < s)
                        {
                            s = key;
                            bl = value;
                        }
                    }

                    if (bl != null)
                    {
                        b = bl.poll();
                    }
                    else
                    {
                        b = new Buffer(size);
                    }
                }
            }

            // A reused buffer keeps its old Pos, so it is reset here.
            b.Pos = 0;
            return b;
        }

        public void Release(Buffer buffer)
        {
            Queue<Buffer> bl;
            if (!_pool.containsKey(buffer.Size))
            {
                bl = new LinkedList<Buffer>();
                _pool.put(buffer.Size, bl);
            }
            else
                bl = _pool.get(buffer.Size); 

            bl.offer(buffer);
        }

        public void Clear() 
        {
            _pool.clear();
        }
    }
