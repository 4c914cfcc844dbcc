/*
 * Wraps a Retrofit failure and tries to read its HTTP response body as a JSON array of error
 * models using the shared Gson instance. Parse failures are only logged.
 */
package retrofit;

import com.lanravo.Lanravo;
import com.lanravo.util.Timber;

import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;

import retrofit.client.Response;
import retrofit.converter.Converter;

public class LanravoError extends RetrofitError {
    private com.lanravo.model.Error[] errors;

    public LanravoError(final RetrofitError aError) {
        // Copies each part of the given error except the converter, which is passed as null.
        this(aError.getMessage(), aError.getUrl(), aError.getResponse(), null, aError.getSuccessType(), aError.getKind(), aError.getCause());
    }

    LanravoError(String message, String url, Response response, Converter converter, Type successType, Kind kind, Throwable exception) {
        super(message, url, response, converter, successType, kind, exception);
        try {
            // With no response or body, this throws a NullPointerException, which the handler
            // below logs.
            errors = Lanravo.GSON.fromJson(new InputStreamReader(getResponse().getBody().in()), com.lanravo.model.Error[].class);
        } catch (IOException e) {
            Timber.e("Could not parse errors", e);
        } catch (NullPointerException e) {
            Timber.e("RetrofitError null, probably caused by timeout");
        } catch (Exception e) {
            Timber.e("New retrofit error...");
            e.printStackTrace();
        }
    }

    /**
     * Null if the constructor's parse failed.
     */
    public com.lanravo.model.Error[] getErrors() {
        return errors;
    }
}
