/*
 * Describes a publication listed under a MasterAccount and links it to a full Publication that is
 * loaded or created on first use. Only id, title, name, href and permissions are serialized, and
 * init rebuilds the injected services, signal, flags and update task both after construction and
 * after deserialization. getEdsPublication loads the unversioned reference from the database once,
 * creating and background-persisting a new Publication when none is stored. refreshEdsPublication
 * runs one update at a time on the network executor and fires the logo signal when the logo href
 * changed.
 */
package com.quaroria.jones.model.preflight;

import com.quaroria.jones.MainApplication;
import com.quaroria.jones.configuration.SettingsService;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.model.Publication;
import com.quaroria.jones.model.factory.EntityFactory;
import com.quaroria.jones.model.joins.UnversionedReference;
import com.quaroria.jones.operation.Operation;
import com.quaroria.jones.operation.OperationState;
import com.quaroria.jones.operation.exceptions.OperationException;
import com.quaroria.jones.signal.Signal;
import com.quaroria.jones.signal.SignalFactory;
import com.quaroria.jones.utils.concurrent.NetworkExecutor;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

public class PreflightPublication implements Serializable, Comparable<PreflightPublication> {
  
  @Inject
  NetworkExecutor _netExecutor;
  
  @Inject
  static SignalFactory _signalFactory;
  
  @Inject
  SettingsService _settingsService;
  
  @Inject
  EntityFactory _entityFactory;

  private SignalFactory.SignalImpl<String> _logoHrefChanged = null;
  private ArrayList<String> _permissions = null;
  private AtomicBoolean _isRecent = new AtomicBoolean(false);
  private AtomicBoolean _hasLoadedEdsPublication = new AtomicBoolean(false);
  private AtomicBoolean _isEdsPublicationUpdating = new AtomicBoolean(false);
  private UnversionedReference<Publication> _edsPublication = null;
  private Runnable _updateEdsPublicationRunnable;
  
  public PreflightPublication(String id, String title, String name, String href, ArrayList<String> permissions) {
    _id = id;
    _title = title;
    _name = name;
    if (href != null) {
      _href = href;
    }
    else {
      _href = "/publication/" + id;
    }
    _permissions = permissions;
    // Must come before the next line, because _settingsService is only set by the graph injection
    // inside init. For id "abc" and a null href the result is "/publication/abc?deviceSegment="
    // followed by the segment name.
    init();
    // Append the current selected deviceSegment
    _href = _href + "?deviceSegment=" + _settingsService.getSegmentName();
  }
  
  private void init() {
    // Inject member variables
    MainApplication.getApplication().getApplicationGraph().inject(this);
    
    _logoHrefChanged = _signalFactory.createSignal();
    _isRecent = new AtomicBoolean(false);
    _hasLoadedEdsPublication = new AtomicBoolean(false);
    _isEdsPublicationUpdating = new AtomicBoolean(false);
    
    // One task serves every refresh; refreshEdsPublication queues it only when no update is
    // running, and its finally block clears that flag and marks the publication recent whether the
    // update succeeded, failed or was interrupted.
    _updateEdsPublicationRunnable = new Runnable() {
      @Override
      public void run() {
        Publication currentPublication = getEdsPublication().getCurrent();
        Operation operation;
        if (currentPublication.isShell()) {
          operation = currentPublication.refresh();
        }
        else {
          operation = getEdsPublication().checkForUpdate();
        }

        try {
          operation.waitForCompletion();
          if (operation.getState() == OperationState.COMPLETED) {
            // Holds the same monitor as getEdsPublication, so applying the update cannot
            // interleave with the first load there. Objects.equals treats two null logo hrefs as
            // equal, so no signal fires in that case.
            synchronized(_hasLoadedEdsPublication) {
              getEdsPublication().update(false);
              Publication newPublication = getEdsPublication().getCurrent();
              if (!Objects.equals(currentPublication.getLogoHref(), newPublication.getLogoHref())) {
                _logoHrefChanged.dispatch(newPublication.getLogoHref());
              }
            }
          }
        }
        catch (OperationException e) {
          DpsLog.d(DpsLogCategory.OPERATIONS, "Failed to update Publication");
        }
        catch (InterruptedException e) {
          DpsLog.d(DpsLogCategory.OPERATIONS, "Failed to update Publication");
        }
        finally {
          _isEdsPublicationUpdating.set(false);
          _isRecent.set(true);
        }
      }
    };
  }
  
  /**
   * Writes the version number and then the five stored fields; readObject must read them back in
   * the same order.
   */
  private void writeObject(ObjectOutputStream out) throws IOException {
    out.writeLong(serialVersionUID);
    out.writeObject(_id);
    out.writeObject(_title);
    out.writeObject(_name);
    out.writeObject(_href);
    out.writeObject(_permissions);
  }
  
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    in.readLong();
    _id = (String) in.readObject();
    _title = (String) in.readObject();
    _name = (String) in.readObject();
    _href = (String) in.readObject();
    _permissions = (ArrayList<String>) in.readObject();
    // init restores everything writeObject left out; the href read back already carries its
    // deviceSegment suffix, so it is not appended again.
    init();
  }
  
  private static final long serialVersionUID = 1L;
  
  @Override
  public int compareTo(PreflightPublication another) {
    return _title.compareToIgnoreCase(another._title);
  }
  
  public String getId() {
     return _id;
  }
  
  private String _id;
  
  public String getTitle() {
    return _title;
  }
  
  private String _title;
  
  public String getLogoHref() {
    return getEdsPublication().getCurrent().getLogoHref();
  }
  
  private String _name;
  private String _href;
  
  public ArrayList<String> getPermissions() {
    return _permissions;
  }

  public Signal<String> getLogoHrefChangedSignal() {
    return _logoHrefChanged;
  }
  
  public boolean isRecent() {
    return _isRecent.get();
  }
  
  public UnversionedReference<Publication> getEdsPublication() {
    synchronized (_hasLoadedEdsPublication) {
      // compareAndSet under the monitor lets only the first caller attempt the load; later callers
      // get the stored reference without touching the database.
      if (_hasLoadedEdsPublication.compareAndSet(false, true)) {
        // For id "abc" the database key is "urn:abc".
        String projectId = "urn:" + _id;
        // Attempt to load the unversioned publication reference
        synchronized (UnversionedReference.DATABASE_LOCK) {
          try {
            _edsPublication = UnversionedReference.getDao().queryForId(projectId);
          }
          catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to load unversioned Publication reference from database");
          }
        }

        // No persisted reference was found, so create one.
        if (_edsPublication == null) {
          // Create the Publication itself.
          Publication publication =  _entityFactory.createPublication(_id, _href);
          
          // Persist this asynchronously.
          publication.backgroundPersist();
          // Reached when the query found nothing or threw; the new Publication's reference is kept
          // even while its background persist may still be running.
          _edsPublication = publication.getPublication();
        }
      }
    }
    
    return _edsPublication;
  }
  
  public void refreshEdsPublication() {
    // compareAndSet lets only one update be queued at a time; calls made while one runs return
    // without doing anything.
    if (_isEdsPublicationUpdating.compareAndSet(false, true)) {
      _netExecutor.execute(_updateEdsPublicationRunnable);
    }
  }
}
