/*
 * Collects the arguments for one client event through chained setters and passes them to
 * LoggingService.logClientEvent when send is called. Instances come from
 * LoggingService.createLogBuilder. Each send logs the current values at debug level before
 * delegating.
 */
package com.quaroria.jones.logging;

import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.logging.LoggingService.ClientEvent;
import com.quaroria.jones.logging.LoggingService.ClientEventErrorType;
import com.quaroria.jones.logging.LoggingService.ClientEventPayload;
import com.quaroria.jones.logging.LoggingService.ClientEventUnderlyingReason;

public class LoggingServiceParameterBuilder {

    private String _entityId;
    private ClientEvent _event;
    private ClientEventErrorType _errorType;
    private ClientEventUnderlyingReason _reason;
    private ClientEventPayload _payload;

    /**
     * Null values here are dropped from the data string by getKeyValuePairsString.
     */
    private String _integratorId = null;
    private String _articleId = null;
    private String _responseSizeExpected = null;
    private String _responseSizeActual = null;
    /**
     * Defaults to an empty string rather than null, so an unset message still appears in the data
     * string as message=; setting it to null removes the pair.
     */
    private String _message = "";
    private LoggingService _service;

    public LoggingServiceParameterBuilder(LoggingService service) {
        _service = service;
    }

    public LoggingServiceParameterBuilder setEntityId(String entityId) {
        _entityId = entityId;
        return this;
    }

    public LoggingServiceParameterBuilder setClientEvent(ClientEvent event) {
        _event = event;
        return this;
    }

    public LoggingServiceParameterBuilder setClientEventErrorType(ClientEventErrorType errorType) {
        _errorType = errorType;
        return this;
    }

    public LoggingServiceParameterBuilder setMessage(String message) {
        _message = message;
        return this;
    }

    public LoggingServiceParameterBuilder setClientEventUnderlyingReason(ClientEventUnderlyingReason reason) {
        _reason = reason;
        return this;
    }

    public LoggingServiceParameterBuilder setPayload(ClientEventPayload payload) {
        _payload = payload;
        return this;
    }

    /**
     * Nothing is cleared after sending, so a second call sends the same event again.
     */
    public void send() {
        DpsLog.d(DpsLogCategory.LOGGING, "entityId: " + _entityId + " _event: " + _event + " _errorType: " + _errorType
                + " _integratorId: " + _integratorId + " _articleId: " + _articleId + " _responseSizeExpected: " + _responseSizeExpected
                + " _responseSizeActual: " + _responseSizeActual + "_message: " + _message + " _reason: " + _reason + " _payload: " + _payload);
        // Hands every field to the detailed overload, which returns as soon as the request is
        // queued on the background executor.
        _service.logClientEvent(_entityId, _event, _errorType, _integratorId, _articleId, _responseSizeExpected, _responseSizeActual, _message,
                _reason, _payload);
    }
}
