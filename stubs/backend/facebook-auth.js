// Stand-in for parse-server's Facebook sign-in check: it accepts the data that the app's Facebook
// stand-in (stubs/java/com/parse/ParseFacebookUtils.java) signs in with, without any network call.
const Parse = require('parse/node').Parse;

function validateAuthData(authData) {
  if (authData && authData.id && authData.access_token === 'standin-' + authData.id) {
    return Promise.resolve();
  }
  return Promise.reject(new Parse.Error(Parse.Error.OBJECT_NOT_FOUND, 'Facebook auth is invalid for this user.'));
}

function validateAppId() {
  return Promise.resolve();
}

module.exports = { validateAuthData, validateAppId };
