/*
 * Jackson module that writes Dates as UTC-formatted strings, writes Value and Parameter objects in
 * compact custom shapes, and lets Value be created from JSON scalars. The Value serializer uses a
 * fresh ObjectMapper with the same date format and JAXB-then-Jackson annotation introspection.
 * setupModule also appends those introspectors to the mapper the module is registered with.
 */
package renretia.util;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.databind.AnnotationIntrospector;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.Module;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.deser.ValueInstantiator;
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.module.jaxb.JaxbAnnotationIntrospector;

import java.io.IOException;
import java.util.Date;

import renretia.model.Parameter;
import renretia.model.Value;

public class JacksonModule extends SimpleModule {
    
    public JacksonModule() {
        
        super("RenreTiaJacksonModule", new Version(1, 0, 0, null, "renretia", "renretia.core"));
        
        addSerializer(Date.class, new JsonSerializer<Date>() {
            @Override
            public void serialize(Date date, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException {
                // Dates reached through a mapper with this module are written as strings from
                // DateUtils.getDateFormatInUTC() rather than as numeric timestamps.
                jsonGenerator.writeString(DateUtils.getDateFormatInUTC().format(date));
            }
        });
        
        addSerializer(Value.class, new JsonSerializer<Value>() {
            @Override
            public void serialize(Value value, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) 
                    throws IOException, JsonProcessingException {
                
                // A separate mapper is used because writing the Value through the current provider
                // would select this same serializer again. It lacks this module, so dates inside
                // the Value rely on setDateFormat instead of the Date serializer above.
                ObjectMapper mapper = new ObjectMapper();
                mapper.setDateFormat(DateUtils.getDateFormatInUTC());
                
                // Configure the ObjectMapper to pay attention to Jackson or JAXB annotations
                AnnotationIntrospector intr = AnnotationIntrospector.pair(new JaxbAnnotationIntrospector(),
                    new JacksonAnnotationIntrospector());
                
                mapper.setAnnotationIntrospector(intr);
                
                // When the display text equals actual.toString(), the display adds nothing. A
                // plain actual such as the string "abc" with display "abc" is written bare as
                // "abc". Long and Double actuals are written as a WrapperValue, whose display is
                // null. Otherwise the full Value is written.
                if (value.getActual() != null && value.getActual().toString().equals(value.getDisplay())) {
                    if (value.getActual() instanceof Long || value.getActual() instanceof Double) {
                        mapper.writeValue(jsonGenerator, new WrapperValue(value.getActual()));
                    } else {
                        jsonGenerator.writeObject(value.getActual());
                    }
                } else {
                    mapper.writeValue(jsonGenerator, value);
                }
            }
        });
        
        addSerializer(Parameter.class, new JsonSerializer<Parameter>() {
            @Override
            public void serialize(Parameter param, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws 
                    IOException, JsonProcessingException {
                // Writes a one-field object keyed by the parameter name: values ["x"] for name "q"
                // give {"q":"x"}, two or more give {"q":["x","y"]}, and none give {"q":[]}.
                jsonGenerator.writeStartObject();
                jsonGenerator.writeFieldName(param.getName());
        
                if (param.getValues().size() == 1) {
                    jsonGenerator.writeObject(param.getValues().get(0));
                } else {
                    jsonGenerator.writeObject(param.getValues());
                }
        
                jsonGenerator.writeEndObject();
            }
        });
        
        // Lets Value be read from a JSON object through the no-argument constructor. A bare
        // string, number or boolean is passed to the one-argument constructor, so "abc" and 42
        // both deserialize as Value.
        addValueInstantiator(Value.class, new ValueInstantiator() {
            
            @Override
            public String getValueTypeDesc() {
                return Value.class.getName();
            }
        
            @Override
            public boolean canCreateUsingDefault() {
                return true;
            }

            @Override public boolean canCreateFromString() { return true; }
            @Override public boolean canCreateFromInt() { return true; }
            @Override public boolean canCreateFromLong() { return true; }
            @Override public boolean canCreateFromDouble() { return true; }
            @Override public boolean canCreateFromBoolean() { return true; }
        
            @Override
            public Object createUsingDefault(DeserializationContext ctx) throws IOException {
                return new Value<>();
            }
        
            @Override
            public Object createFromBoolean(DeserializationContext ctx, boolean value) throws IOException {
                return new Value<>(value);
            }
        
            @Override
            public Object createFromString(DeserializationContext ctx, String value) throws IOException {
                return new Value<>(value);
            }
        
            @Override
            public Object createFromInt(DeserializationContext ctx, int value) throws IOException {
                return new Value<>(value);
            }
        
            @Override
            public Object createFromLong(DeserializationContext ctx, long value) throws IOException {
                return new Value<>(value);
            }
        
            @Override
            public Object createFromDouble(DeserializationContext ctx, double value) throws IOException, JsonProcessingException {
                return new Value<>(value);
            }
        });
        
    }
    
    @Override
    public void setupModule(Module.SetupContext context) {
        // super runs first so the serializers and instantiator are registered. The two
        // introspectors are then appended after the mapper's existing one, which keeps precedence.
        super.setupModule(context);
        context.appendAnnotationIntrospector(new JaxbAnnotationIntrospector());
        context.appendAnnotationIntrospector(new JacksonAnnotationIntrospector());
    }
    
    /**
     * Reports a null display so a Long or Double actual is written without a duplicate display
     * string.
     */
    public class WrapperValue<T> extends Value<T> {

        public WrapperValue(T actual) {
            super(actual);
        }
        
        @Override
        public String getDisplay() {
            return null;
        }
    
    }
    
}
