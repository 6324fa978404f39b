/*
 * Exposes password hashing and verification over RPC, passing each call straight to the injected
 * PasswordHasher and returning its result.
 */
package com.lanraria.objectmodel;

import com.google.inject.Inject;
import com.lanraria.objectmodel.core.ObjectModel;
import com.lanraria.rpc.RPCInterface;
import security.password.PasswordHasher;

@RPCInterface("crypto")
public class Crypto {
  ObjectModel objectModel;
  PasswordHasher passwordTool;

  @Inject
  public Crypto(ObjectModel objectModel, PasswordHasher passwordTool) {
    this.objectModel = objectModel;
    this.passwordTool = passwordTool;
  }

  public String hashPassword(String plain) {
    return passwordTool.hashPassword(plain);
  }

  public boolean verifyMasterPassword(String plain) {
    // Calls checkLicensePassword rather than verify, so this checks only the plain text, with no
    // stored hash.
    return passwordTool.checkLicensePassword(plain);
  }

  /**
   * Arguments reach verify in the same order, hash first and password second.
   */
  public boolean verifyPasswordHash(String hash, String password) { return passwordTool.verify(hash, password); }
}
