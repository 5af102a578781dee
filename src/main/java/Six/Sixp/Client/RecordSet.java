/*
 * Caches rows built from updates for one field set, in arrival order. The name-to-index table is
 * built once and handed to every DataRow.
 */
package Six.Sixp.Client;

import java.util.Hashtable;
import java.util.Vector;

class RecordSet implements IRecordSet {
    Vector<IDataRow> _rows; // this is the cache
    FieldInfoSet _fs;
    Hashtable<String,Integer> _nameToIndex;
    int _hintNumRecords;

    RecordSet(FieldInfoSet fs, int hintNumRecords) {
        _fs = fs;
        _hintNumRecords = hintNumRecords;
        _rows = new Vector<IDataRow>(_hintNumRecords);
        _nameToIndex = new Hashtable<String,Integer>();
        for (FieldInfo f : _fs.elements()) {
            _nameToIndex.put(f.GetName(), f.GetIndex());
        }
    }


    void AddRow(Update u) {
        DataRow r = new DataRow(u.GetRecordId(), u.GetKey(), _fs, u.GetFields(), _nameToIndex);
        _rows.add(r);
    }

    public FieldInfoSet GetFieldInfoSet() {
        return _fs;
    }

    /**
     * Returns the live cache vector itself, so callers see rows added later.
     */
    public Vector<IDataRow> Rows() {
        return _rows;
    }


}
