// Stand-in for the host platform's kd.bos.algo, written for this project.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

/** Column type of a DataSet field. */
public final class DataType {
    public static final DataType StringType = new DataType("String");
    public static final DataType IntegerType = new DataType("Integer");
    public static final DataType LongType = new DataType("Long");
    public static final DataType DoubleType = new DataType("Double");
    public static final DataType BigDecimalType = new DataType("BigDecimal");
    public static final DataType BooleanType = new DataType("Boolean");
    public static final DataType DateType = new DataType("Date");
    public static final DataType UnknownType = new DataType("Unknown");

    private final String name;

    private DataType(String name) {
        this.name = name;
    }

    /** The type of a value (UnknownType for null or others). */
    public static DataType of(Object v) {
        if (v instanceof String) return StringType;
        if (v instanceof Long) return LongType;
        if (v instanceof Integer) return IntegerType;
        if (v instanceof BigDecimal) return BigDecimalType;
        if (v instanceof Double || v instanceof Float) return DoubleType;
        if (v instanceof Boolean) return BooleanType;
        if (v instanceof Date) return DateType;
        return UnknownType;
    }

    @Override
    public String toString() {
        return name;
    }
}
