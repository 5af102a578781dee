package Six.Sixp.Client;

public class Field
	{
        Object _value = null; // The data value.
		FieldInfo _fieldInfo = null; // The owner of this field.

		/**
		 * Constructor.
		 */
		public Field() 
		{
			_value = null;
			_fieldInfo = null;
		}

		/**
		 * Constructor.
		 * 
		 * @param value
		 *            The data value.
		 * @param fieldInfo
		 *            The corresponding FieldInfo object.
		 */
		public Field(Object value, FieldInfo fieldInfo)
		{
			_value = value;
			_fieldInfo = fieldInfo;
		}

		/**
		 * Sets the FieldInfo object for this field.
		 * 
		 * @param fieldInfo
		 *            The corresponding FieldInfo object
		 */
		void SetFieldInfo(FieldInfo fieldInfo)
		{
			_fieldInfo = fieldInfo;
		}
		
		/**
		 * Gets the FieldInfo object for this field (this is used to get data
		 * type, index, length etc).
		 * @return The corresponding FieldInfo object.
		 */
		public FieldInfo GetFieldInfo()
		{
			return _fieldInfo;
		}

		/**
		 * Sets the object containing the data value.
		 * @param value The object containing the data value.
		 */
		void SetValue(Object value)
		{
			_value = value;
		}

		/**
		 * Gets the object containing the data value.
		 * @return The object containing the data value.
		 */
		public Object GetValue()
		{
			return _value;
		}

		/**
		 * Compares two fields. Returns true if both fields from the same table
		 * and have the same value.
		 * 
		 * @param o
		 *            The other field to compare.
		 * @return True if both fields from the same table and have the same
		 *         value.
		 */
        public boolean equals(Object o)
        {
            if (!(o instanceof Field)) return false;
            Field f = (Field)o;
            if (_fieldInfo == null ? f._fieldInfo != null : !_fieldInfo.equals(f._fieldInfo)) return false;
            if (_value == null || f._value == null) return false;
            if (!_value.equals(f._value)) return false;
            return true;
        }
	};
