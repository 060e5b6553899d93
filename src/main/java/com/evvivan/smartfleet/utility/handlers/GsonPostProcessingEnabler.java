/*
 * Registers with Gson as a type adapter factory whose adapters pass every read and write straight
 * to the next adapter Gson would have chosen, so parsing and output are unchanged.
 */
package com.evvivan.smartfleet.utility.handlers;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public class GsonPostProcessingEnabler implements TypeAdapterFactory
{
    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type)
    {
        // getDelegateAdapter skips this factory, so the returned adapter never calls itself.
        final TypeAdapter<T> delegate = gson.getDelegateAdapter(this, type);

        return new TypeAdapter<T>()
        {
            @Override
            public void write(JsonWriter out, T value) throws IOException
            {
                delegate.write(out, value);
            }

            @Override
            public T read(JsonReader in) throws IOException
            {
                return delegate.read(in);
            }
        };
    }
}
