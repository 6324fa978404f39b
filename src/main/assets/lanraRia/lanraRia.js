// The page half of the object model: calls go to the host bridge _lanraRia as JSON RPC,
// callbacks and events come back as javascript: URLs.
(function (window) {
    var host = window._lanraRia;
    if (!host || window.LanraRia) return;

    var handle = host.createObjectModel();
    var nextRequestId = 1;
    var nextCallbackId = 1;
    var callbacks = {};
    var globalRPCCallbacks = {};
    var slice = Array.prototype.slice;

    function registerCallback(fn) {
        var id = nextCallbackId++;
        callbacks[id] = fn;
        return id;
    }

    // A function argument travels as its callback id; inside an object or array it is marked
    // with __provisio_callback_id.
    function toParam(value, nested) {
        if (typeof value === 'function') {
            var id = registerCallback(value);
            return nested ? { __provisio_callback_id: id } : id;
        }
        if (value !== null && typeof value === 'object') {
            var copy = Array.isArray(value) ? [] : {};
            for (var key in value) {
                if (value.hasOwnProperty(key)) copy[key] = toParam(value[key], true);
            }
            return copy;
        }
        return value;
    }

    // Calls "<interface>.<method>" with the given arguments and returns the result; an error
    // answer throws.
    function call(method) {
        var params = slice.call(arguments, 1).map(function (p) { return toParam(p, false); });
        var request = { method: method, params: params, id: nextRequestId++ };
        var answer = host.invokeHostRpc(handle, JSON.stringify(request));
        var response = answer ? JSON.parse(answer) : { error: 'no answer' };
        if (response.error) throw new Error(response.error);
        return response.result;
    }

    host.objectModelCallback = function (callbackId) {
        var fn = callbacks[callbackId];
        if (fn) return fn.apply(window, slice.call(arguments, 1));
    };

    host.unregisterCallback = function (callbackId) {
        delete callbacks[callbackId];
    };

    // A callback handed to another web view's page runs there; its call comes back here
    // through invoke.callbacks.
    host.invokeCallback = function (contextID, callbackId) {
        call('invoke.callbacks', contextID, [callbackId], slice.call(arguments, 2));
    };

    host.interface = {};
    host.onInterfaceRegistered = function (webViewId, interfaceDefinition) {
        LanraRia.interfaces[webViewId] = interfaceDefinition;
        if (typeof LanraRia.onInterfaceRegistered === 'function') {
            LanraRia.onInterfaceRegistered(webViewId, interfaceDefinition);
        }
    };

    var LanraRia = window.LanraRia = {
        call: call,
        contextID: host.getContextID(),
        interfaces: {},
        registerCallback: registerCallback,
        unregisterCallback: host.unregisterCallback,
        // Keeps a callback for a global RPC answer under its message id.
        onGlobalRPCResponse: function (messageId, fn) {
            globalRPCCallbacks[messageId] = fn;
        },
        onGlobalRPCResponseEvent: function (messageId, jsonResponse) {
            var fn = globalRPCCallbacks[messageId];
            delete globalRPCCallbacks[messageId];
            if (fn) fn(JSON.parse(jsonResponse));
        }
    };
}(window));
