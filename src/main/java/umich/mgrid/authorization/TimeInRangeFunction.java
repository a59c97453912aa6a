package umich.mgrid.authorization;

import com.sun.xacml.EvaluationCtx;
import com.sun.xacml.attr.AttributeValue;
import com.sun.xacml.attr.BooleanAttribute;
import com.sun.xacml.attr.TimeAttribute;
import com.sun.xacml.cond.EvaluationResult;
import com.sun.xacml.cond.FunctionBase;

import java.util.List;

/**
 * The XACML 2.0 time-in-range function: true when the first xs:time lies in the range from the
 * second to the third, bounds included. When the third is earlier than the second, the range
 * runs past midnight.
 */
public class TimeInRangeFunction extends FunctionBase
{

    public static final String NAME =
        "urn:oasis:names:tc:xacml:2.0:function:time-in-range";

    public TimeInRangeFunction()
    {
        super(NAME, 0, TimeAttribute.identifier, false, 3,
              BooleanAttribute.identifier, false);
    }

    public EvaluationResult evaluate(List inputs, EvaluationCtx context)
    {
        AttributeValue[] args = new AttributeValue[3];
        EvaluationResult result = evalArgs(inputs, context, args);
        if (result != null)
            return result;

        long time = nanosOfDay(args[0]);
        long lower = nanosOfDay(args[1]);
        long upper = nanosOfDay(args[2]);

        if (lower <= upper)
            return EvaluationResult.getInstance(lower <= time && time <= upper);
        // The range wraps past midnight
        return EvaluationResult.getInstance(lower <= time || time <= upper);
    }

    private static long nanosOfDay(AttributeValue value)
    {
        TimeAttribute time = (TimeAttribute)value;
        return time.getMilliseconds() * 1000000L + time.getNanoseconds();
    }
}
